/*
 * Tests RefreshWorker in two ways. Through WorkManager's test driver, schedule sets up one daily
 * periodic work timed to the next noon, and a run stores the feed and queues the newest episode's
 * download. Built directly with TestListenableWorkerBuilder, doWork's result follows the run
 * attempt count while StandIn's host is stopped. No activity is launched, so Phone alone sets up
 * the host and the test WorkManager around each test.
 */
package li.ansel.podcast

import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import java.time.Duration
import java.time.LocalTime
import java.time.ZonedDateTime
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import li.ansel.podcast.data.DownloadState
import li.ansel.podcast.data.Repository
import li.ansel.podcast.download.RefreshWorker
import li.ansel.podcast.stubs.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The daily background refresh and its retries. */
@RunWith(RobolectricTestRunner::class)
class RefreshWorkerTest {
    /**
     * As the only rule, Phone's before and after wrap each test.
     */
    @get:Rule val phone = Phone()

    private fun rows() = runBlocking { Repository.get(phone.app).dao.all() }

    @Test
    fun dailyRefreshRunsAtNoonFetchesTheFeedAndRetriesWhenUnreachable() {
        val now = ZonedDateTime.now()
        RefreshWorker.schedule(phone.app)
        // Scheduling a second time must still leave one daily-refresh work, which single() below
        // checks.
        RefreshWorker.schedule(phone.app)
        val manager = WorkManager.getInstance(phone.app)
        fun info() = manager.getWorkInfosForUniqueWork("daily-refresh").get().single()
        val work = info()
        assertEquals(TimeUnit.HOURS.toMillis(24), work.periodicityInfo!!.repeatIntervalMillis)
        assertEquals(NetworkType.CONNECTED, work.constraints.requiredNetworkType)
        // The next noon: at 13:00, today's noon has passed, so the target is tomorrow's, 23 hours
        // ahead.
        val noon = now.with(LocalTime.NOON).let { if (it.isAfter(now)) it else it.plusDays(1) }
        // Allows two minutes between now, taken before schedule, and the delay computed inside it.
        assertTrue(abs(work.initialDelayMillis - Duration.between(now, noon).toMillis()) < 120_000)

        val driver = WorkManagerTestInitHelper.getTestDriver(phone.app)!!
        driver.setAllConstraintsMet(work.id)
        driver.setInitialDelayMet(work.id)
        // A good run leaves the periodic work ENQUEUED for its next period with an attempt count
        // of 0 and three rows stored.
        phone.until { rows().size == 3 && info().runAttemptCount == 0 && info().state == WorkInfo.State.ENQUEUED }
        assertEquals(DownloadState.QUEUED, rows().single { it.guid == "thinktank-2099-06-03" }.downloadState)

        // the next day the host can't be reached: the run is retried
        StandIn.stop()
        driver.setAllConstraintsMet(work.id)
        // setPeriodDelayMet releases the next period's run.
        driver.setPeriodDelayMet(work.id)
        // A retry shows as ENQUEUED again with runAttemptCount 1.
        phone.until { info().state == WorkInfo.State.ENQUEUED && info().runAttemptCount == 1 }
        // The failed run keeps the rows stored earlier.
        assertEquals(3, rows().size)
    }

    @Test
    fun refreshWorkerRetriesUpToItsLimitThenFails() = runBlocking {
        // Built outside WorkManager, so the attempt count is set by hand and doWork is called
        // directly.
        fun worker(attempt: Int) = TestListenableWorkerBuilder<RefreshWorker>(phone.app).setRunAttemptCount(attempt).build()
        StandIn.stop()
        assertEquals(Result.retry(), worker(0).doWork())
        assertEquals(Result.retry(), worker(2).doWork())
        // Attempts 0 and 2 retry while attempt 3 fails, so retries stop at a count of 3.
        assertEquals(Result.failure(), worker(3).doWork())
        StandIn.start()
        // With the host back, attempt 3 still succeeds, so the limit only applies to failures.
        assertEquals(Result.success(), worker(3).doWork())
        assertEquals(3, rows().size)
    }
}
