/*
 * Refreshes the repository in the background every 24 hours through WorkManager, only while a
 * network is connected. schedule() works out the first start at the next local noon, builds a
 * unique periodic request and enqueues it, and WorkManager then calls doWork() each cycle.
 * doWork() turns the refresh outcome into success, retry or failure, and catches only
 * RefreshException, so any other error goes on to WorkManager.
 */
package li.ansel.podcast.download

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.time.Duration
import java.time.LocalTime
import java.time.ZonedDateTime
import java.util.concurrent.TimeUnit
import li.ansel.podcast.data.Repository

/**
 * Daily pass that calls Repository.refresh(); a failed refresh is retried
 * until the attempt limit is reached.
 */
class RefreshWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        return try {
            Repository.get(applicationContext).refresh()
            Result.success()
        } catch (e: Repository.RefreshException) {
            // runAttemptCount starts at 0, so counts 0, 1 and 2 ask for a retry and count 3 fails,
            // which allows at most four runs in a failing cycle.
            if (runAttemptCount < MAX_ATTEMPTS) Result.retry() else Result.failure()
        }
    }

    companion object {
        private const val NAME = "daily-refresh"
        private const val MAX_ATTEMPTS = 3
        private val DAILY_AT: LocalTime = LocalTime.of(12, 0)

        /**
         * every 24 h, the first run delayed until the next DAILY_AT.
         * requires a network connection; KEEP leaves an already scheduled
         * request in place.
         */
        fun schedule(context: Context) {
            val now = ZonedDateTime.now()
            // with() keeps today's date and sets the time to 12:00, and a time at or before now
            // moves to tomorrow. For example, 14:30 gives tomorrow at 12:00, which is 1290 minutes
            // away.
            val first = now.with(DAILY_AT).let { if (it.isAfter(now)) it else it.plusDays(1) }
            val request = PeriodicWorkRequest.Builder(RefreshWorker::class.java, 24, TimeUnit.HOURS)
                .setInitialDelay(Duration.between(now, first).toMinutes(), TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .build()
            // The fixed name makes repeated calls end up as a single periodic job.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
        }
    }
}
