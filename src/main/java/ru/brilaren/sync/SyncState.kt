package ru.brilaren.sync

/** Ход текущего прогона: пишет Engine (в потоке WorkManager), читает getStatus. */
object SyncState {
    @Volatile var running = false
    @Volatile var stop = false
    @Volatile var phase = ""
    @Volatile var message = ""
    @Volatile var fileName = ""
    @Volatile var fileDone = 0L
    @Volatile var fileSize = 0L
    @Volatile var index = 0
    @Volatile var total = 0
}
