/*
 * Runs one sync pass on a WorkManager thread and records its result string and time in the prefs.
 * The companion queues an hourly periodic run and a one-off run under fixed unique names, and
 * stops them. SyncState.stop is the flag shared with a running pass.
 */
package ru.brilaren.sync

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/** Прогон синхронизации в фоне: периодический и «сейчас». */
class SyncWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {

    override fun doWork(): Result {
        // A stop flag left over from an earlier request must not end this pass at once.
        SyncState.stop = false
        SyncState.running = true
        try {
            val result = Engine(applicationContext).run { isStopped }
            Config.prefs(applicationContext).edit()
                .putLong("last_run", System.currentTimeMillis())
                .putString("last_result", result).commit()
        } finally {
            // Cleared even if Engine throws; in that case last_run and last_result are not
            // written.
            SyncState.running = false
        }
        return Result.success()
    }

    companion object {
        private const val PERIODIC = "sync"
        private const val NOW = "sync-now"

        /** Периодический прогон; первый — через период: сразу запускает runNow. */
        fun schedule(ctx: Context) {
            // The first periodic run comes one hour after scheduling, and KEEP leaves an already
            // scheduled run and its timing as they are.
            val req = PeriodicWorkRequest.Builder(SyncWorker::class.java, 1, TimeUnit.HOURS)
                .setInitialDelay(1, TimeUnit.HOURS).build()
            WorkManager.getInstance(ctx)
                .enqueueUniquePeriodicWork(PERIODIC, ExistingPeriodicWorkPolicy.KEEP, req)
        }

        fun runNow(ctx: Context) {
            // With KEEP, a second call while a run is queued or running adds nothing.
            WorkManager.getInstance(ctx)
                .enqueueUniqueWork(NOW, ExistingWorkPolicy.KEEP, OneTimeWorkRequest.from(SyncWorker::class.java))
        }

        /** Просит идущий прогон остановиться; ожидающий запуск «сейчас» снимается. */
        fun stop(ctx: Context) {
            SyncState.stop = true
            WorkManager.getInstance(ctx).cancelUniqueWork(NOW)
        }

        fun cancelAll(ctx: Context) {
            SyncState.stop = true
            // Cancels every piece of this app's work, including the periodic "sync" run.
            WorkManager.getInstance(ctx).cancelAllWork()
        }
    }
}
