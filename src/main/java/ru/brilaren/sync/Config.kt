package ru.brilaren.sync

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings

/** Настройки приложения: подключение к S3 и папка устройства в бакете. */
object Config {
    fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("sync", Context.MODE_PRIVATE)

    /** Сохранённое подключение; null, пока его нет. */
    fun s3(ctx: Context): S3Config? {
        val p = prefs(ctx)
        return S3Config(
            p.getString("s3_endpoint", null) ?: return null,
            p.getString("s3_region", null) ?: return null,
            p.getString("s3_bucket", null) ?: return null,
            p.getString("s3_access_key", null) ?: return null,
            p.getString("s3_secret_key", null) ?: return null,
        )
    }

    fun setS3(ctx: Context, cfg: S3Config) {
        prefs(ctx).edit().putString("s3_endpoint", cfg.endpoint).putString("s3_region", cfg.region)
            .putString("s3_bucket", cfg.bucket).putString("s3_access_key", cfg.accessKey)
            .putString("s3_secret_key", cfg.secretKey).commit()
    }

    fun clearS3(ctx: Context) {
        prefs(ctx).edit().remove("s3_endpoint").remove("s3_region").remove("s3_bucket")
            .remove("s3_access_key").remove("s3_secret_key").commit()
    }

    /** Имя телефона, как его видит пользователь. */
    fun deviceName(ctx: Context): String =
        Settings.Global.getString(ctx.contentResolver, Settings.Global.DEVICE_NAME)
            ?.takeIf { it.isNotBlank() } ?: Build.MODEL

    /**
     * Папка устройства в бакете, с "/" на конце. Выбирается по имени телефона один раз
     * и запоминается: ключи уже загруженных файлов не меняются при переименовании телефона.
     */
    fun rootPrefix(ctx: Context): String {
        val p = prefs(ctx)
        return p.getString("root_prefix", null) ?: (deviceName(ctx).trim().replace('/', '_') + "/")
            .also { p.edit().putString("root_prefix", it).commit() }
    }
}
