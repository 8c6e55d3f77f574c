/*
 * Schedules background runs of SyncPendingWorker through WorkManager under two unique work names:
 * a periodic job every six hours that is kept if already enqueued, and a one-off job that replaces
 * any pending one. Both wait for a connected network and, on retry, back off exponentially from 30
 * seconds. cancelAll cancels both by those same names.
 */
package bo.semecanicos.app.data.sync

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object SyncScheduler {

    /**
     * These names are the only handles for the enqueued work; renaming one leaves work already
     * queued under the old name out of reach of cancelAll.
     */
    private const val PERIODIC_WORK_NAME = "semecanicos_periodic_sync"
    private const val IMMEDIATE_WORK_NAME = "semecanicos_immediate_sync"

    /**
     * Programa sincronización periódica cada 6 horas cuando hay red disponible.
     * Idempotente: si ya existe, mantiene el trabajo encolado.
     */
    fun schedulePeriodic(context: Context) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val request = PeriodicWorkRequestBuilder<SyncPendingWorker>(6, TimeUnit.HOURS)
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()

        // KEEP makes repeated calls do nothing while the job exists, so the six-hour schedule is
        // not restarted.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            PERIODIC_WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            request
        )
    }

    /**
     * Encola una sincronización inmediata (una vez), reemplazando la pendiente.
     */
    fun triggerImmediate(context: Context) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val request = OneTimeWorkRequestBuilder<SyncPendingWorker>()
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()

        // REPLACE cancels an unfinished earlier immediate run before enqueuing this one.
        WorkManager.getInstance(context).enqueueUniqueWork(
            IMMEDIATE_WORK_NAME,
            ExistingWorkPolicy.REPLACE,
            request
        )
    }

    /**
     * Cancela toda la programación (periódica e inmediata).
     */
    fun cancelAll(context: Context) {
        val wm = WorkManager.getInstance(context)
        wm.cancelUniqueWork(PERIODIC_WORK_NAME)
        wm.cancelUniqueWork(IMMEDIATE_WORK_NAME)
    }
}
