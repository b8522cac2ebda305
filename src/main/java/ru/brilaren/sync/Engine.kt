/*
 * Runs one synchronization pass that copies files from the configured device folders to
 * S3-compatible storage and then frees local space. For each enabled folder, run scans the tree
 * into the Store queue, checks the network and charging conditions, uploads each pending file
 * through uploadOne, and then calls cleanup for files older than keepDays. uploadOne hashes the
 * file and skips the PUT when a HEAD already shows the same size and md5 metadata. It confirms the
 * object with a second HEAD before marking the row verified, and cleanup deletes a local copy only
 * after another HEAD matches the recorded size and md5. Progress goes out through the shared
 * SyncState fields, and either SyncState.stop or the caller's callback ends the pass between
 * files.
 */
package ru.brilaren.sync

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.media.MediaScannerConnection
import android.media.ThumbnailUtils
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.util.Base64
import android.util.Size
import android.webkit.MimeTypeMap
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.Locale

class Engine(private val ctx: Context) {

    private val store = Store.get(ctx)
    private val root = Environment.getExternalStorageDirectory()

    /**
     * Strips the storage root, so /storage/emulated/0/DCIM/a.jpg under root /storage/emulated/0
     * becomes DCIM/a.jpg, which forms the object key suffix.
     */
    fun rel(f: File): String =
        f.absolutePath.removePrefix(root.absolutePath).trimStart('/')

    /** Прогон: скан всех папок + загрузка + чистка. Возвращает итоговый текст. */
    fun run(isStopped: () -> Boolean): String {
        // Without storage settings or all-files access, the pass returns a message at once and
        // scans nothing.
        val cfg = Config.s3(ctx) ?: return "Хранилище не настроено"
        if (!Environment.isExternalStorageManager()) return "Нет доступа ко всем файлам"
        val s3 = S3(cfg)
        val prefix = Config.rootPrefix(ctx)
        // Combines the caller's callback with the global SyncState.stop flag; it is checked before
        // each folder, before each file and before cleanup.
        val stopped = { isStopped() || SyncState.stop }

        var done = 0; var errors = 0; var freed = 0L; var freedFiles = 0
        var waitingForConditions = 0

        val folders = store.folders().filter { it.enabled }
        for (folder in folders) {
            if (stopped()) break
            val dir = File(folder.path)
            if (!dir.isDirectory) { store.log("Папка недоступна: ${folder.path}"); continue }

            SyncState.phase = "scan"
            SyncState.message = "Сканирую ${dir.name}…"
            scan(folder, dir)

            // The scan runs even when conditions fail, so the queue stays current; the folder is
            // then counted as waiting and skipped.
            if (!conditionsMet(folder)) { waitingForConditions++; continue }

            val queue = store.pending(folder.id)
            SyncState.total = queue.size
            for ((i, row) in queue.withIndex()) {
                if (stopped()) break
                SyncState.index = i + 1
                val f = File(row.path)
                // A row whose file vanished after the scan is skipped without changing its state.
                if (!f.isFile) continue
                // Conditions are rechecked before every file, so losing Wi-Fi mid-pass stops
                // uploads; the remaining rows stay pending for the next run.
                if (!conditionsMet(folder)) { waitingForConditions++; break }
                // The limit is 5 GiB minus one byte, so a file of exactly 5368709120 bytes is
                // marked as an error.
                if (f.length() > MAX_SINGLE_PUT) { // больше 5 ГБ не загружаем
                    store.markError(row.path, "больше 5 ГБ — пока не поддерживается")
                    errors++; continue
                }
                try {
                    uploadOne(s3, prefix, f, stopped)
                    done++
                } catch (e: InterruptedException) {
                    break // пользователь остановил — не размечаем ошибкой
                } catch (e: Exception) {
                    store.markError(row.path, e.message ?: e.toString())
                    store.log("Ошибка ${f.name}: ${e.message}")
                    errors++
                }
            }

            // Чистка — только если прогон не прервали
            if (folder.keepDays > 0 && !stopped()) {
                SyncState.phase = "cleanup"
                SyncState.message = "Освобождаю место в ${dir.name}…"
                val (n, bytes) = cleanup(s3, folder)
                freedFiles += n; freed += bytes
            }
        }
        SyncState.phase = ""; SyncState.fileName = ""

        val parts = mutableListOf<String>()
        if (done > 0) parts += "загружено $done"
        if (errors > 0) parts += "ошибок $errors"
        // Integer division to MiB, so 3_500_000 freed bytes show as 3 МБ.
        if (freedFiles > 0) parts += "освобождено $freedFiles файлов (${freed / 1_048_576} МБ)"
        if (waitingForConditions > 0) parts += "часть папок ждёт Wi-Fi/зарядку"
        if (stopped()) parts += "остановлено"
        // With nothing to report this yields the all-synced text; the first letter is uppercased,
        // and the result is logged only when something was uploaded, failed or freed.
        return parts.joinToString(", ").ifEmpty { "Всё синхронизировано" }
            .replaceFirstChar { it.uppercase() }.also {
                if (done > 0 || errors > 0 || freedFiles > 0) store.log(it)
            }
    }

    private fun scan(folder: Folder, dir: File) {
        // Files modified in the last 60 seconds may still be in the middle of a write; they are
        // left for a later pass.
        val staleCutoff = System.currentTimeMillis() - 60_000 // игнорируем свежезаписанное
        fun walk(d: File) {
            // A null listing (an unreadable directory) ends that level silently; hidden entries,
            // including directories, are skipped.
            for (f in d.listFiles() ?: return) {
                if (f.name.startsWith(".")) continue
                if (f.isDirectory) { if (folder.recursive) walk(f); continue }

                val mtime = f.lastModified()
                if (mtime > staleCutoff) continue

                // быстрый путь: size+mtime совпали с записью — файл не меняли
                val known = store.file(f.absolutePath)
                // A match on both size and mtime avoids rehashing, so an untouched file costs one
                // Store lookup.
                if (known != null && known.size == f.length() && known.mtime == mtime) {
                    // файл снова на месте — снимаем пометку удаления
                    if (known.deletedLocalAt != null) store.markBack(f.absolutePath)
                    continue
                }
                // новый или изменился — кладём в очередь; md5 считаем при загрузке
                store.upsertSeen(f.absolutePath, folder.id, f.length(), mtime)
            }
        }
        walk(dir)
    }

    private fun uploadOne(s3: S3, prefix: String, f: File, stop: () -> Boolean) {
        // Every file maps to the configured prefix plus its path relative to the storage root.
        val key = prefix + rel(f)
        SyncState.fileName = f.name; SyncState.fileSize = f.length(); SyncState.fileDone = 0
        SyncState.phase = "hash"; SyncState.message = "Считаю контрольную сумму…"

        // MD5: hex — в метаданные объекта, base64 — для запроса загрузки
        val md5 = md5(f)
        val md5Hex = md5.toHex()
        val md5b64 = Base64.encodeToString(md5, Base64.NO_WRAP)

        // Такой же объект уже лежит по этому ключу — не загружаем повторно
        val head = s3.head(key)
        // The "md5" metadata sent with the PUT comes back as the x-amz-meta-md5 header, so this
        // check detects an identical earlier upload.
        if (head.code == 200 && head.header("content-length")?.toLongOrNull() == f.length()
            && head.header("x-amz-meta-md5") == md5Hex) {
            // уже загружен — сразу к проверке
        } else {
            SyncState.phase = "upload"; SyncState.message = "Загружаю…"
            // The progress callback feeds SyncState.fileDone, and the mtime metadata stores the
            // local modification time alongside the object.
            val r = s3.put(key, f, md5b64, mime(f), mapOf(
                "md5" to md5Hex, "mtime" to f.lastModified().toString()
            ), { done -> SyncState.fileDone = done }, stop)
            if (r.code != 200)
                // Includes the first <Code> element of the error response, or nothing if there is
                // none.
                throw S3Exception(r.code, "S3 ответил ${r.code}: ${"<Code>(.*?)</Code>".toRegex()
                    .find(r.text)?.groupValues?.get(1).orEmpty()}")
        }

        // Проверяем «пришло ли целым»
        SyncState.phase = "verify"; SyncState.message = "Проверяю…"
        // The verify HEAD runs on both paths; a mismatch throws, and run records it as an error,
        // so markVerified only ever follows a confirmed object.
        val h = s3.head(key)
        if (h.code != 200 || h.header("content-length")?.toLongOrNull() != f.length() ||
            h.header("x-amz-meta-md5") != md5Hex)
            throw S3Exception(h.code, "проверка не прошла (HEAD ${h.code})")

        store.markVerified(f.absolutePath, md5Hex, key)

        // Миниатюра — в отдельной зоне, в корень не попадает
        thumbnail(f)?.let {
            try {
                if (s3.putBytes(thumbKey(prefix, f), it, "image/jpeg").code == 200)
                    store.markThumb(f.absolutePath)
            } catch (_: Exception) { /* нет миниатюры — не страшно, основное загружено */ }
        }
    }

    /**
     * With prefix phone/ and DCIM/a.jpg this gives phone/.s3disk/thumbs/DCIM/a.jpg.jpg, outside
     * the mirrored tree.
     */
    fun thumbKey(prefix: String, file: File) = prefix + ".s3disk/thumbs/" + rel(file) + ".jpg"

    private fun cleanup(s3: S3, folder: Folder): Pair<Int, Long> {
        // With keepDays 30 the cutoff lies 2_592_000_000 ms in the past.
        val cutoff = System.currentTimeMillis() - folder.keepDays * 86_400_000L
        var n = 0; var bytes = 0L
        val freedPaths = mutableListOf<String>()
        for (row in store.expired(folder.id, cutoff)) {
            val f = File(row.path)
            // A file already gone locally is only recorded as deleted.
            if (!f.isFile) { store.markDeletedLocal(row.path); continue } // файла уже нет
            // Своими глазами убеждаемся, что в облаке именно ЭТОТ файл, потом удаляем.
            if (f.length() != row.size || f.lastModified() != row.mtime) continue
            val h = try {
                // Rows without an s3Key are skipped through the continue inside the try.
                s3.head(row.s3Key ?: continue)
            } catch (_: Exception) { continue } // нет сети — удалим при следующем прогоне
            if (h.code != 200 || h.header("content-length")?.toLongOrNull() != row.size ||
                h.header("x-amz-meta-md5") != row.md5) {
                store.log("Не удалил ${f.name}: в облаке не подтверждён (HEAD ${h.code})")
                continue // осторожность: сомнение — не удаляем
            }
            // If the delete fails, nothing is recorded and the row is tried again on the next
            // pass.
            if (f.delete()) {
                store.markDeletedLocal(row.path)
                n++; bytes += row.size
                freedPaths += row.path
            }
        }
        // Убираем удалённое из галереи, иначе останутся «битые» плитки
        if (freedPaths.isNotEmpty())
            // Rescanning the deleted paths lets the media store drop their entries.
            MediaScannerConnection.scanFile(ctx, freedPaths.toTypedArray(), null, null)
        return n to bytes
    }

    /**
     * Checks run in order: internet first, then unmetered if wifiOnly is set, then charging; each
     * failure sets the wait phase and its message.
     */
    private fun conditionsMet(folder: Folder): Boolean {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        val caps = cm.getNetworkCapabilities(cm.activeNetwork)
        if (caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            SyncState.phase = "wait"; SyncState.message = "Нет сети"; return false
        }
        if (folder.wifiOnly && !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)) {
            SyncState.phase = "wait"; SyncState.message = "Жду Wi-Fi"; return false
        }
        if (folder.chargingOnly && !charging()) {
            SyncState.phase = "wait"; SyncState.message = "Жду зарядку"; return false
        }
        return true
    }

    private fun charging(): Boolean {
        // A null receiver returns the last sticky battery intent without registering; a null
        // intent counts as not charging.
        val i = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return false
        val s = i.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        return s == BatteryManager.BATTERY_STATUS_CHARGING ||
               s == BatteryManager.BATTERY_STATUS_FULL
    }

    // --- утилиты ---

    private fun md5(f: File): ByteArray {
        val md = MessageDigest.getInstance("MD5")
        // A 1 MiB buffer streams the file, so memory use does not grow with file size.
        val buf = ByteArray(1 shl 20)
        f.inputStream().use { while (true) { val n = it.read(buf); if (n < 0) break; md.update(buf, 0, n) } }
        return md.digest()
    }

    companion object {
        const val MAX_SINGLE_PUT = 5L * 1024 * 1024 * 1024 - 1

        fun ext(f: File): String = f.extension.lowercase(Locale.ROOT)

        fun mime(f: File): String =
            MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(ext(f)) ?: "application/octet-stream"

        /** Миниатюра в памяти, без сохранения на устройство. null — не смогли, и ладно. */
        fun thumbnail(f: File): ByteArray? = try {
            val size = Size(320, 320)
            val bmp: Bitmap? = when {
                // The branch depends only on the MIME type guessed from the extension.
                mime(f).startsWith("image/") -> ThumbnailUtils.createImageThumbnail(f, size, null)
                mime(f).startsWith("video/") -> ThumbnailUtils.createVideoThumbnail(f, size, null)
                mime(f) == "application/pdf" ->
                    // первая страница PDF — тоже «миниатюра»
                    ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY)
                        .use { fd ->
                            PdfRenderer(fd).use { r ->
                                r.openPage(0).use { p ->
                                    val w = 320
                                    // The height keeps the page's aspect ratio at width 320, so a
                                    // 612×792 page gives 414, never less than 1.
                                    val h = (320f * p.height / p.width).toInt().coerceAtLeast(1)
                                    val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                                    // The bitmap is filled with white first, so transparent page
                                    // areas come out white in the JPEG.
                                    b.eraseColor(android.graphics.Color.WHITE)
                                    p.render(b, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                                    b
                                }
                            }
                        }
                else -> null
            }
            // Compresses at JPEG quality 75 and recycles the bitmap; any Throwable along the way
            // makes the result null.
            bmp?.let { ByteArrayOutputStream().use { o -> it.compress(Bitmap.CompressFormat.JPEG, 75, o); it.recycle(); o.toByteArray() } }
        } catch (_: Throwable) { null }
    }
}
