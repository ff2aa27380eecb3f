/*
 * Checks the two Wi-Fi settings against the requests WorkManager holds and against MainViewModel.
 * work() picks the one unfinished request under a unique name, so after setWifiOnly enqueues a
 * download again it reads the new request and its constraints. The first test refreshes both
 * repositories so there is something to download, then toggles wifiOnly both ways. The second test
 * flips wifiStreamOnly from the archive side and from the view model, and checks when streaming
 * needs cellular consent.
 */
package li.ansel.podcast

import androidx.work.NetworkType
import androidx.work.WorkManager
import kotlinx.coroutines.runBlocking
import li.ansel.podcast.data.ArchiveRepository
import li.ansel.podcast.data.DownloadState
import li.ansel.podcast.data.Repository
import li.ansel.podcast.download.DownloadWorker
import li.ansel.podcast.ui.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The two Wi-Fi settings: Repository.setWifiOnly and ArchiveRepository.wifiStreamOnly. */
@RunWith(RobolectricTestRunner::class)
class WifiSettingsTest {
    @get:Rule val phone = Phone()

    /**
     * single throws if the name has no open request or more than one.
     */
    private fun work(name: String) =
        WorkManager.getInstance(phone.app).getWorkInfosForUniqueWork(name).get().single { !it.state.isFinished }

    @Test
    fun wifiOnlyQueuesWaitingDownloadsAgainForTheNewNetworkKeepingTheirKind(): Unit = runBlocking {
        val repo = Repository.get(phone.app)
        val archive = ArchiveRepository.get(phone.app)
        repo.refresh()
        archive.refresh()
        // 06-02 is downloaded by hand, while the refresh already queued 06-03 as the
        // auto-download.
        repo.download("thinktank-2099-06-02")
        val auto = DownloadWorker.uniqueName("thinktank-2099-06-03")
        val manual = DownloadWorker.uniqueName("thinktank-2099-06-02")
        val first = work(auto).id
        assertEquals(NetworkType.CONNECTED, work(auto).constraints.requiredNetworkType)

        repo.setWifiOnly(true)
        assertTrue(repo.wifiOnly)
        // A new id shows the request was replaced rather than edited in place.
        assertNotEquals(first, work(auto).id)
        for (name in listOf(auto, manual)) assertEquals(NetworkType.UNMETERED, work(name).constraints.requiredNetworkType)
        // The auto-download tag moves over to the replacement request and stays absent from the
        // manual one.
        assertTrue("auto-download" in work(auto).tags)
        assertFalse("auto-download" in work(manual).tags)
        // the archive's downloads follow the same setting
        archive.download("city-2018-03")
        // An archive download started afterwards gets the same Wi-Fi constraint.
        assertEquals(NetworkType.UNMETERED, work(ArchiveRepository.workName("city-2018-03")).constraints.requiredNetworkType)

        repo.setWifiOnly(false)
        // Turning the setting off enqueues both again, back on any connection.
        for (name in listOf(auto, manual)) assertEquals(NetworkType.CONNECTED, work(name).constraints.requiredNetworkType)
    }

    @Test
    fun wifiStreamOnlyIsOnUntilTurnedOffAndAsksBeforeStreaming() {
        val archive = ArchiveRepository.get(phone.app)
        runBlocking { archive.refresh() }
        val streamed = runBlocking { archive.dao.get("city-2018-03")!! }
        assertTrue(archive.wifiStreamOnly)
        archive.wifiStreamOnly = false
        val model = MainViewModel(phone.app)
        assertFalse(model.wifiStreamOnly.value)
        // With the setting off, streaming never asks for consent.
        assertFalse(model.needsCellularConsent(streamed))
        model.setWifiStreamOnly(true)
        assertTrue(archive.wifiStreamOnly)
        // off Wi-Fi, a stream asks first; a downloaded broadcast never does
        assertTrue(model.needsCellularConsent(streamed))
        // A DONE download with a local path needs no consent even with the setting on.
        assertFalse(model.needsCellularConsent(streamed.copy(downloadState = DownloadState.DONE, localPath = "/a.mp3")))
    }
}
