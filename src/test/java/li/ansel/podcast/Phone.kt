package li.ansel.podcast

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.media.MediaFormat
import android.os.Looper
import androidx.media3.session.MediaSessionService
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.time.Duration
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import li.ansel.podcast.data.AppDatabase
import li.ansel.podcast.data.ArchiveCoverCache
import li.ansel.podcast.data.ArchiveRepository
import li.ansel.podcast.data.Repository
import li.ansel.podcast.playback.PlaybackService
import li.ansel.podcast.stubs.StandIn
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * The phone's part in a test, nothing that the app holds: the stand-in hosts, WorkManager's test
 * driver, PlaybackService bound for MediaController, an MP3 decoder for MediaCodec, and the app's
 * singletons dropped between tests (Robolectric keeps static state across tests).
 */
class Phone : ExternalResource() {
    /**
     * This is read on each use, since Robolectric gives each test its own application.
     */
    val app: Application get() = RuntimeEnvironment.getApplication()
    lateinit var service: PlaybackService

    override fun before() {
        StandIn.start()
        // SynchronousExecutor runs each worker on the calling thread, so runWork sees it finish.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        // MPEG-2 layer III at 22.05 kHz mono (the sample data): 576 samples, 1152 bytes of silence a frame
        val mp3 = MediaFormat().apply { setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_MPEG) }
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("test.mp3.decoder").setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(mp3).build())
                .build(),
        )
        // One frame is 576 samples × 2 bytes (16-bit mono) = 1152 bytes. The decoder takes all the
        // input and writes one frame of silence.
        ShadowMediaCodec.addDecoder("test.mp3.decoder", ShadowMediaCodec.CodecConfig(16_384, 1152) { input, output ->
            input.position(input.limit())
            output.put(ByteArray(1152))
        })
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(app, PlaybackService::class.java.name)
        service = Robolectric.buildService(PlaybackService::class.java, intent).create().get()
        // Binding the intent returns the built service's binder, so MediaController reaches this
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(app, PlaybackService::class.java), service.onBind(intent),
        )
    }

    override fun after() {
        // onDestroy runs first so the service saves its state before the database closes.
        service.onDestroy()
        // the position write that onDestroy starts ends before the database closes
        (field(Repository::class.java).get(null) as Repository?)?.let { runBlocking { it.io.coroutineContext.job.children.forEach { j -> j.join() } } }
        StandIn.stop()
        // The next test's initializeTestWorkManager then builds a new manager.
        WorkManagerImpl.setDelegate(null)
        (field(AppDatabase::class.java).get(null) as AppDatabase?)?.close()
        // Clearing instance makes the next get build a new object for the next test's application.
        for (type in listOf(AppDatabase::class.java, Repository::class.java, ArchiveRepository::class.java, ArchiveCoverCache::class.java)) {
            field(type).set(null, null)
        }
    }

    /**
     * Each of these classes keeps its singleton in a private static field named instance.
     */
    private fun field(type: Class<*>) = type.getDeclaredField("instance").apply { isAccessible = true }

    /** Lets the phone's time and the app's threads run for about [ms] of simulated time. */
    fun settle(ms: Long = 1000) {
        // The time runs in 100 ms steps, so 1000 gives 10 steps, and anything under 100 gives
        // none.
        repeat((ms / 100).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // This real sleep lets the app's background threads, such as Room's, make progress
            // between steps.
            Thread.sleep(20)
        }
    }

    /** Settles until [done] holds, failing after [ms] of simulated time. */
    fun until(ms: Long = 20_000, done: () -> Boolean) {
        var left = ms
        while (!done()) {
            // This throws an IllegalStateException once ms of simulated time has passed.
            check(left > 0) { "not done in time" }
            settle(100)
            left -= 100
        }
    }

    /**
     * Runs the work that the test has just caused: waits (with [wait], the test's own settling) until
     * the unique work [name] is enqueued, since the app marks the row QUEUED before it enqueues, then runs
     * all queued work.
     */
    fun runWork(name: String, wait: (() -> Boolean) -> Unit = { until(done = it) }) {
        val manager = WorkManager.getInstance(app)
        // runWork needs this wait, or it could run before the enqueue and find nothing.
        wait { manager.getWorkInfosForUniqueWork(name).get().any { it.state == WorkInfo.State.ENQUEUED } }
        runWork()
    }

    /** Runs the queued work as the system would once its constraints and delays are met, to its end. */
    fun runWork() {
        val manager = WorkManager.getInstance(app)
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        val query = WorkQuery.fromStates(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING)
        until {
            // Periodic work never finishes, so it is left out, or the loop would never end.
            val open = manager.getWorkInfos(query).get().filter { it.periodicityInfo == null }
            open.filter { it.state == WorkInfo.State.ENQUEUED }.forEach {
                driver.setAllConstraintsMet(it.id)
                driver.setInitialDelayMet(it.id)
            }
            // The loop ends only when nothing is enqueued or running, which includes work that
            // other work enqueued.
            open.isEmpty()
        }
    }
}
