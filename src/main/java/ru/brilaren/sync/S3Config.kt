package ru.brilaren.sync

data class S3Config(
    val endpoint: String,
    val region: String,
    val bucket: String,
    val accessKey: String,
    val secretKey: String,
) {
    val base: String get() {
        val e = endpoint.trim().trimEnd('/')
        return if (e.startsWith("http")) e else "https://$e"
    }
}
