/*
 * Exposes a native module named SyncEngine to the JavaScript side and turns each call into work
 * done by Config, Store, SyncWorker, S3, Discover and Files. Calls that need a context read it
 * through ctx, so they throw IllegalStateException when there is no React context. Connecting goes
 * through testAndSaveConfig, which probes the bucket before it saves the settings and schedules
 * the worker. resetConfig undoes that by cancelling the work and clearing the config. Numeric IDs
 * cross the bridge as Double and are turned into Long before they reach Store.
 */
package ru.brilaren.sync

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File

/**
 * Мост к движку синхронизации: контекст берётся из appContext.reactContext
 * (Activity для работы не требуется).
 */
class SyncEngineModule : Module() {
    /**
     * Read again on every access rather than cached. It is the application context, not an
     * Activity, so the intent-launching functions add FLAG_ACTIVITY_NEW_TASK whenever they have to
     * start from it.
     */
    private val ctx: Context
        get() = appContext.reactContext?.applicationContext
            ?: throw IllegalStateException("нет контекста")

    override fun definition() = ModuleDefinition {
        Name("SyncEngine")

        // --- Доступ ко всем файлам -----------------------------------------

        Function("hasAllFilesAccess") {
            // Before Android 11 (R) there is no all-files permission, so access counts as granted.
            // From R on, the system's external storage manager flag decides.
            Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager()
        }

        Function("requestAllFilesAccess") {
            val act = appContext.currentActivity
            // First tries the settings screen for this app, addressed by a package: URI.
            val intent = Intent(
                Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.parse("package:${ctx.packageName}"),
            )
            try {
                if (act != null) act.startActivity(intent) else ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (e: Exception) {
                // If the first launch throws, falls back to the general all-files access list,
                // which takes no URI. An exception from this second launch is not caught here.
                val fallback = Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)
                if (act != null) act.startActivity(fallback) else ctx.startActivity(fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }

        // --- Конфиг S3 -----------------------------------------------------

        Function("getConfig") {
            // c is null when no S3 config is saved. configured is then false and every S3 field is
            // an empty string.
            val c = Config.s3(ctx)
            val prefs = Config.prefs(ctx)
            // Что именно сохранено; ключ в усечённом виде: не раскрываем его целиком.
            val akMasked = c?.accessKey?.let { ak ->
                if (ak.length > 8) ak.take(4) + "…" + ak.takeLast(4)
                else "…"       // ≤8 символов целиком — тоже не светим
            } ?: ""
            // Masking example: a 12-character key ABCDEFGHIJKL becomes ABCD…IJKL. A key of 8
            // characters or fewer shows only the ellipsis.
            mapOf(
                "configured" to (c != null),
                "mode" to (prefs.getString("mode", null) ?: ""),
                "endpoint" to (c?.endpoint ?: ""),
                "region" to (c?.region ?: ""),
                "bucket" to (c?.bucket ?: ""),
                "accessKey" to akMasked,
                "device" to Config.deviceName(ctx),
            )
        }

        /**
         * Проверка перед подключением: записать, прочитать, перечислить,
         * удалить пробный файл. Возвращаем {ok:true} или {ok:false, step, error}.
         * Конфиг сохраняется ТОЛЬКО если все шаги прошли.
         */
        AsyncFunction("testAndSaveConfig") {
          // After trimming, a blank region becomes us-east-1. The other fields are only trimmed,
          // not validated.
          endpoint: String, region: String, bucket: String, accessKey: String, secretKey: String ->
            val cfg = S3Config(
                endpoint.trim(), region.trim().ifEmpty { "us-east-1" },
                bucket.trim(), accessKey.trim(), secretKey.trim())
            val s3 = S3(cfg)
            // The probe key sits under the root prefix in a .s3disk folder and ends with the
            // current milliseconds, so repeated tests write different objects.
            val probe = "${Config.rootPrefix(ctx)}.s3disk/check-${System.currentTimeMillis()}.txt"

            // Builds the failure result. step is the user-facing stage name shown by the caller.
            fun fail(step: String, error: String) = mapOf("ok" to false, "step" to step, "error" to error)

            // Любую ошибку наружу с понятным текстом.
            try {
                // put and head succeed only on exactly 200. The delete check further down accepts
                // any 2xx, such as 204.
                val put = s3.putBytes(probe, "space4free".toByteArray(), "text/plain")
                if (put.code != 200) return@AsyncFunction fail("Запись", hint(put.code, put.text))

                val head = s3.head(probe)
                if (head.code != 200) return@AsyncFunction fail("Чтение", hint(head.code, ""))

                try {
                    // list signals failure by throwing S3Exception, not by returning a code. max =
                    // 1 keeps the check to a single key.
                    s3.list(Config.rootPrefix(ctx), max = 1)
                } catch (e: S3Exception) {
                    return@AsyncFunction fail("Список", hint(e.code, e.message ?: ""))
                }

                val del = s3.delete(probe)
                if (del.code !in 200..299) return@AsyncFunction fail("Удаление", hint(del.code, del.text))

                // Saving, logging and scheduling happen only after all four steps succeed. If the
                // probe delete fails, nothing is stored, although the probe object may remain.
                Config.setS3(ctx, cfg)
                Store.get(ctx).log("Подключено хранилище ${cfg.bucket} (${cfg.base})")
                SyncWorker.schedule(ctx)
                mapOf("ok" to true)
            } catch (e: Exception) {
                // Any other exception from the S3 calls or from saving, for example a network
                // error, is reported under the step Соединение with its message.
                fail("Соединение", e.message ?: e.toString())
            }
        }

        /** Сброс подключения: снимаем планировщик и чистим конфиг. */
        Function("resetConfig") {
            // Scheduled work is cancelled before the config is cleared.
            SyncWorker.cancelAll(ctx)
            Config.clearS3(ctx)
        }

        AsyncFunction("discoverFolders") { Discover.folders(ctx) }

        /** Подпапки памяти телефона — кандидаты для «+ папка». */
        Function("listDirs") { path: String? -> Discover.dirs(path) }

        // --- Папки ---------------------------------------------------------

        Function("listFolders") {
            val store = Store.get(ctx)
            // rel strips this root. For example, /storage/emulated/0/DCIM with base
            // /storage/emulated/0 gives DCIM. A path outside base keeps its full text minus any
            // leading slash.
            val base = Environment.getExternalStorageDirectory().absolutePath
            // Each folder's stats values are passed through Long to Double before crossing the
            // bridge.
            store.folders().map { f ->
                mapOf(
                    "id" to f.id.toDouble(),
                    "path" to f.path,
                    "rel" to f.path.removePrefix(base).trimStart('/'),
                    "name" to File(f.path).name,
                    "recursive" to f.recursive,
                    "keepDays" to f.keepDays,
                    "wifiOnly" to f.wifiOnly,
                    "chargingOnly" to f.chargingOnly,
                    "enabled" to f.enabled,
                    "exists" to File(f.path).isDirectory,
                    "stats" to store.stats(f.id).mapValues { (_, v) -> v.toLong().toDouble() },
                )
            }
        }

        Function("addFolder") { path: String, recursive: Boolean, keepDays: Int, wifiOnly: Boolean, chargingOnly: Boolean ->
            // нормализуем путь
            val abs = File(path).absolutePath
            // Only makes the path absolute; segments such as .. are kept. Scheduling afterwards
            // makes sure periodic work exists for the new folder.
            val id = Store.get(ctx).addFolder(abs, recursive, keepDays, wifiOnly, chargingOnly)
            SyncWorker.schedule(ctx)
            id.toDouble()
        }

        Function("updateFolder") { id: Double, recursive: Boolean, keepDays: Int, wifiOnly: Boolean, chargingOnly: Boolean, enabled: Boolean ->
            val store = Store.get(ctx)
            // Every call overwrites all five columns, and the booleans are stored as 1 or 0.
            val cv = android.content.ContentValues().apply {
                put("recursive", if (recursive) 1 else 0)
                put("keep_days", keepDays)
                put("wifi_only", if (wifiOnly) 1 else 0)
                put("charging_only", if (chargingOnly) 1 else 0)
                put("enabled", if (enabled) 1 else 0)
            }
            // The id arrives as a JS number, and toLong drops any fraction.
            store.updateFolder(id.toLong(), cv)
        }

        Function("removeFolder") { id: Double ->
            Store.get(ctx).removeFolder(id.toLong())
        }

        // --- Управление ----------------------------------------------------

        Function("syncNow") {
            // Ensures periodic work is scheduled, then asks for an immediate run on top of it.
            SyncWorker.schedule(ctx)
            SyncWorker.runNow(ctx)
        }

        Function("stopSync") {
            SyncWorker.stop(ctx)
        }

        Function("getStatus") {
            val s = SyncState
            val p = Config.prefs(ctx)
            // lastRun falls back to 0 and lastResult to an empty string when these preferences are
            // absent.
            mapOf(
                "running" to s.running,
                "phase" to s.phase,
                "message" to s.message,
                "fileName" to s.fileName,
                "fileDone" to s.fileDone.toDouble(),
                "fileSize" to s.fileSize.toDouble(),
                "index" to s.index, "total" to s.total,
                "lastRun" to p.getLong("last_run", 0L).toDouble(),
                "lastResult" to (p.getString("last_result", "") ?: ""),
            )
        }

        Function("getLog") { Store.get(ctx).logs() }

        Function("appVersion") {
            val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            // The version code is sent as Double, and a missing versionName becomes an empty
            // string.
            mapOf("code" to pi.longVersionCode.toDouble(), "name" to (pi.versionName ?: ""))
        }

        // --- Файлы (просмотр/восстановление) -------------------------------

        AsyncFunction("browse") { folderId: Double, path: String ->
            Files(ctx).browse(folderId.toLong(), path)
        }

        // Each file call builds a new Files with the application context.
        Function("objectUrl") { key: String -> Files(ctx).url(key) }

        /** Значение — уже готовый file:// URI (не пересобирать на стороне JS). */
        AsyncFunction("localCopy") { key: String ->
            "file://" + Files(ctx).localCopy(key)
        }

        AsyncFunction("restore") { folderId: Double, rel: String ->
            Files(ctx).restore(folderId.toLong(), rel)
        }

        /** Оффлайн: закрепить/снять закрепление файла. */
        Function("setPinned") { key: String, pinned: Boolean ->
            Files(ctx).setPinned(key, pinned)
        }

        AsyncFunction("localThumb") { key: String -> Files(ctx).localThumb(key) }
        AsyncFunction("readText") { key: String -> Files(ctx).readText(key) }
        AsyncFunction("pdfInfo") { key: String -> Files(ctx).pdfInfo(key) }
        AsyncFunction("pdfPage") { key: String, page: Int, width: Int ->
            Files(ctx).pdfPage(key, page, width)
        }

        AsyncFunction("openWith") { key: String, remote: Boolean ->
            val intent = Files(ctx).intentFor(key, remote)
            // Same launch rule as requestAllFilesAccess: use the current activity if there is one,
            // otherwise start a new task from the application context.
            val act = appContext.currentActivity
            if (act != null) act.startActivity(intent)
            else ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    /** Человекопонятное сообщение вместо кода ошибки — «что мог сделать юзер». */
    private fun hint(code: Int, body: String): String {
        // Takes the first <Code> element of an S3 XML error body. XML codes are checked before
        // HTTP statuses: a 403 with SignatureDoesNotMatch gives the secret-key message, while a
        // 403 with an empty body gives the access-denied message. Unmatched cases read like
        // "Ошибка 500 (InternalError)", or "Ошибка 500" when there is no XML code.
        val xmlCode = Regex("<Code>(.*?)</Code>").find(body)?.groupValues?.get(1)
        return when {
            xmlCode == "SignatureDoesNotMatch" -> "Неверный Secret key или регион"
            xmlCode == "InvalidAccessKeyId" -> "Неверный Access key"
            xmlCode == "NoSuchBucket" || code == 404 -> "Бакет не найден — проверьте имя и endpoint"
            xmlCode == "AccessDenied" || code == 403 -> "Нет прав на бакет — проверьте политику доступа ключа"
            else -> "Ошибка $code" + (xmlCode?.let { " ($it)" } ?: "")
        }
    }
}
