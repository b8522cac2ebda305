package ru.brilaren.sync

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.media.MediaScannerConnection
import android.os.Environment
import android.os.ParcelFileDescriptor
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.time.Instant

/**
 * Чтение содержимого папок — для онлайн-режима (файл не на телефоне) и вообще для
 * полноценного проводника: идёт прямо в S3 через [browse], превью и скачивание — через
 * presigned URL.
 */
class Files(private val ctx: Context) {

    private val store = Store.get(ctx)
    private val root = Environment.getExternalStorageDirectory()

    // Путь S3 = rootPrefix + путь относительно корня внешнего хранилища.
    private fun rel(f: File) = f.absolutePath.removePrefix(root.absolutePath).trimStart('/')
    private fun key(f: File) = Config.rootPrefix(ctx) + rel(f)
    private fun s3() = Config.s3(ctx)?.let { S3(it) } ?: error("Хранилище не настроено")

    /** Тип превью по имени файла. */
    fun kind(name: String): String {
        val mime = Engine.mime(File(name))
        val ext = name.substringAfterLast('.', "").lowercase()
        return when {
            mime.startsWith("image/") -> "image"
            mime.startsWith("video/") -> "video"
            mime.startsWith("audio/") -> "audio"
            mime == "application/pdf" -> "pdf"
            mime.startsWith("text/") || ext in TEXT_EXT -> "text"
            else -> "other"
        }
    }

    /**
     * Содержимое папки [sub] (относительно корня папки [folderId]). Объединяет то, что реально
     * лежит на телефоне и то, что лежит в облаке: онлайн-файл виден так же, как скачанный.
     * Если облако недоступно — ошибка попадает в cloudError, а ранее проверенные файлы
     * показываются по трекеру.
     */
    fun browse(folderId: Long, sub: String): Map<String, Any?> {
        val folder = store.folder(folderId) ?: throw IllegalArgumentException("Папка не найдена")
        val dir = if (sub.isEmpty()) File(folder.path) else File(folder.path, sub)
        require((dir.canonicalPath + "/").startsWith(File(folder.path).canonicalPath + "/")) { "Путь вне папки" }

        // Локально. Скрытое (имена с точки) не показываем.
        val visible = (dir.listFiles() ?: emptyArray()).filterNot { it.name.startsWith(".") }
        val localFiles = visible.filter { it.isFile }.associateBy { it.name }
        val localSubdirs = sortedSetOf(String.CASE_INSENSITIVE_ORDER)
        if (folder.recursive) {
            visible.filter { it.isDirectory }.forEach { localSubdirs.add(it.name) }
        }

        // В облаке. Ошибка не прерывает показ: её текст уходит в cloudError.
        val cloudFiles = HashMap<String, S3.Obj>()
        var cloudError: String? = null
        try {
            val p = key(dir).removeSuffix("/") + "/"
            val s3 = s3()
            var token: String? = null
            do {
                val page = s3.list(p, "/", token)
                page.objects.forEach { o ->
                    val item = o.key.removePrefix(p)
                    if (item.isNotEmpty() && !item.startsWith(".")) cloudFiles[item] = o
                }
                if (folder.recursive) page.prefixes.forEach {
                    val item = it.removePrefix(p).trimEnd('/')
                    if (item.isNotEmpty() && !item.startsWith(".")) localSubdirs.add(item)
                }
                token = page.nextToken
            } while (token != null)
        } catch (e: Exception) {
            cloudError = e.message ?: e.toString()
        }

        // Записи трекера для файлов этой папки; проверенные добавляются в список.
        val rows = store.childRows(dir.absolutePath)
        val verified = rows.filterValues { it.verifiedAt != null }

        // Итоговый список: локальное, облачное и проверенное по трекеру.
        val all = (localFiles.keys + cloudFiles.keys + verified.keys).toSortedSet()
        // Клиент для ссылок на превью; без настроек хранилища превью не будет.
        val cloudRO = try { s3() } catch (e: Exception) { null }
        // Ключи миниатюр строит Engine, как и при загрузке; префикс один на весь список.
        val engine = Engine(ctx)
        val prefix = Config.rootPrefix(ctx)
        val files = all.mapNotNull { name ->
            val local = localFiles[name]
            val cloud = cloudFiles[name]
            val row = rows[name]
            val onPhone = local != null
            // Запись трекера совпадает с файлом на телефоне по размеру и mtime.
            val cloudConfirmed = row != null && local != null &&
                row.size == local.length() && row.mtime == local.lastModified()
            // В облаке = реально видно там. Трекер — только когда облако не ответило.
            val inCloud = cloud != null || (cloudError != null && row?.verifiedAt != null &&
                (local == null || cloudConfirmed))
            if (!onPhone && !inCloud) null else mapOf(
                "name" to name,
                "path" to File(dir, name).absolutePath,
                "kind" to kind(name),
                "mime" to Engine.mime(File(name)),
                "size" to (local?.length() ?: cloud?.size ?: row?.size ?: 0L).toDouble(),
                "mtime" to (local?.lastModified() ?: row?.mtime
                    ?: cloud?.lastModified?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() } ?: 0L).toDouble(),
                "onPhone" to onPhone,
                "inCloud" to inCloud,
                "pending" to (onPhone && !inCloud),
                "pinned" to (row?.pinned ?: false),
                "localUri" to local?.let { "file://${it.absolutePath}" },
                "thumbUrl" to if (inCloud && cloudRO != null && kind(name) in THUMB)
                    cloudRO.presign("GET", engine.thumbKey(prefix, File(dir, name)), 6 * 3600)
                    else null
            )
        }.sortedByDescending { it["mtime"] as Double }

        val dirs = localSubdirs.map { name ->
            mapOf("name" to name, "sub" to if (sub.isEmpty()) name else "$sub/$name")
        }
        return mapOf(
            "folderId" to folderId.toDouble(),
            "folderName" to File(folder.path).name,
            "sub" to sub,
            "title" to if (sub.isEmpty()) File(folder.path).name else dir.name,
            "dirs" to dirs,
            "files" to files,
            "cloudError" to cloudError
        )
    }

    // ── превью и скачивание ──

    /** Presigned GET на объект, действует 6 часов. */
    fun url(path: String): String = s3().presign("GET", key(File(path)), 6 * 3600)

    /**
     * Путь к байтам файла: сам файл, если он на телефоне, иначе копия из облака в cacheDir.
     */
    fun localCopy(path: String): String {
        val file = File(path)
        if (file.isFile) return file.absolutePath
        val dir = File(ctx.cacheDir, "view/" + MessageDigest.getInstance("MD5")
            .digest(path.toByteArray()).toHex()).apply { mkdirs() }
        val out = File(dir, file.name)
        val s3 = s3()
        // HEAD даёт размер: по нему готовая копия в кэше отличается от неполной.
        val head = s3.head(key(file))
        if (head.code != 200) throw S3Exception(head.code, "Файл не найден в облаке")
        val size = head.header("content-length")?.toLongOrNull() ?: -1
        if (out.isFile && out.length() == size) return out.absolutePath
        download(s3, key(file), out, size)
        return out.absolutePath
    }

    /**
     * Вернуть файл из облака на телефон: скачивание во временный .part, переименование,
     * mtime из метаданных объекта и отметка в трекере. Если файл уже на телефоне —
     * только закрепляем его.
     */
    fun restore(folderId: Long, path: String): String {
        val file = File(path)
        if (file.isFile) { store.setPinned(path, true); return path }
        val s3 = s3()
        val key = key(file)
        val head = s3.head(key)
        if (head.code != 200) throw S3Exception(head.code, "Файл не найден в облаке")
        val size = head.header("content-length")?.toLongOrNull() ?: -1
        file.parentFile?.mkdirs()
        val part = File(file.parentFile, "${file.name}.part")
        download(s3, key, part, size)
        val mtime = head.header("x-amz-meta-mtime")?.toLongOrNull() ?: System.currentTimeMillis()
        if (!part.renameTo(file)) { part.delete(); throw IllegalStateException("Не удалось сохранить файл") }
        file.setLastModified(mtime)
        store.markRestored(path, folderId, file.length(), file.lastModified(), key, head.header("x-amz-meta-md5"))
        MediaScannerConnection.scanFile(ctx, arrayOf(path), null, null)
        store.log("Возвращён на телефон: ${file.name}")
        return path
    }

    /** «Оставить на телефоне»: отметка в трекере. */
    fun setPinned(path: String, pinned: Boolean) = store.setPinned(path, pinned)

    private fun download(s3: S3, key: String, out: File, size: Long) {
        val url = URL(s3.presign("GET", key, 3600))
        val c = url.openConnection() as HttpURLConnection
        c.connectTimeout = 20_000; c.readTimeout = 120_000
        try {
            if (c.responseCode != 200) throw S3Exception(c.responseCode, "Скачивание: ${c.responseCode}")
            c.inputStream.use { input -> out.outputStream().use { input.copyTo(it, 256 * 1024) } }
        } finally { c.disconnect() }
        if (size >= 0 && out.length() != size) { out.delete(); error("Скачано не полностью") }
    }

    /**
     * Превью файла с телефона, закэшированное в cacheDir/thumbs.
     */
    fun localThumb(path: String): String? {
        val file = File(path)
        if (!file.isFile) return null
        val dir = File(ctx.cacheDir, "thumbs").apply { mkdirs() }
        val key = MessageDigest.getInstance("MD5")
            .digest("$path:${file.lastModified()}".toByteArray()).toHex()
        val out = File(dir, "$key.jpg")
        if (out.isFile) return "file://${out.absolutePath}"
        val bytes = Engine.thumbnail(file) ?: return null
        out.writeBytes(bytes)
        return "file://${out.absolutePath}"
    }

    /**
     * Начало текстового файла, не больше [max] байт, в UTF-8.
     */
    fun readText(path: String, max: Int = 256 * 1024): String {
        val file = File(localCopy(path))
        file.inputStream().use { input ->
            val buf = ByteArray(minOf(max.toLong(), file.length()).toInt())
            var off = 0
            while (off < buf.size) {
                val n = input.read(buf, off, buf.size - off)
                if (n < 0) break
                off += n
            }
            return String(buf, 0, off, Charsets.UTF_8)
        }
    }

    /** Число страниц PDF и их пропорции (высота / ширина). */
    fun pdfInfo(path: String): Map<String, Any?> {
        val local = localCopy(path)
        ParcelFileDescriptor.open(File(local), ParcelFileDescriptor.MODE_READ_ONLY).use { pfd ->
            PdfRenderer(pfd).use { r ->
                val ratios = (0 until r.pageCount).map { i ->
                    r.openPage(i).use { p -> p.height.toDouble() / p.width }
                }
                return mapOf("local" to local, "pages" to r.pageCount, "ratios" to ratios)
            }
        }
    }

    /**
     * Одна страница PDF как JPEG в кэше. [width] — в пикселях, высота по пропорциям.
     */
    fun pdfPage(local: String, index: Int, width: Int): String {
        val file = File(local)
        val dir = File(ctx.cacheDir, "pdf").apply { mkdirs() }
        val key = MessageDigest.getInstance("MD5")
            .digest("$local:${file.lastModified()}:$index:$width".toByteArray()).toHex()
        val out = File(dir, "$key.jpg")
        if (out.isFile) return "file://${out.absolutePath}"
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { pfd ->
            PdfRenderer(pfd).use { r ->
                r.openPage(index).use { page ->
                    val height = (width * page.height.toFloat() / page.width).toInt().coerceAtLeast(1)
                    val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    bmp.eraseColor(android.graphics.Color.WHITE) // иначе прозрачный фон чёрный в JPEG
                    page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    out.outputStream().use {
                        bmp.compress(Bitmap.CompressFormat.JPEG, 85, it)
                    }
                    bmp.recycle()
                }
            }
        }
        return "file://${out.absolutePath}"
    }

    // ── открыть/поделиться ──

    /**
     * Intent на открытие (VIEW) или «Поделиться» (SEND) через выбор приложения. Файл
     * отдаётся через FileProvider с временным правом на чтение по content://.
     */
    fun intentFor(path: String, share: Boolean): Intent {
        val file = File(localCopy(path))
        val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".s4f.files", file)
        val mime = Engine.mime(file)
        val intent = if (share)
            Intent(Intent.ACTION_SEND).apply { type = mime; putExtra(Intent.EXTRA_STREAM, uri) }
        else
            Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return Intent.createChooser(intent, if (share) "" else "Открыть с помощью")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    private companion object {
        val TEXT_EXT = setOf("txt", "", "csv", "json", "log", "xml", "ini", "conf", "yaml", "")
        val THUMB = setOf("image", "video", "pdf")
    }
}
