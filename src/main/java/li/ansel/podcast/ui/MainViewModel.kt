/*
 * Connects the UI to two stores: the main feed repository and the archive repository. Their
 * database queries are exposed as StateFlows that stay live while collected and for 5 seconds
 * after the last collector leaves. Action methods launch work in viewModelScope and report results
 * through busy flags, an error flow and a buffered channel of one-shot toasts. The archive is
 * refetched once when the view model is built, while the feed refreshes only when refresh is
 * called. Both Wi-Fi settings are mirrored in flows, so the UI changes before or alongside
 * persistence.
 */
package li.ansel.podcast.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import li.ansel.podcast.data.ArchiveCollection
import li.ansel.podcast.data.ArchiveCoverCache
import li.ansel.podcast.data.ArchiveEpisode
import li.ansel.podcast.data.ArchiveRepository
import li.ansel.podcast.data.Episode
import li.ansel.podcast.data.MeItem
import li.ansel.podcast.data.Repository
import li.ansel.podcast.feed.Chapter
import li.ansel.podcast.feed.Cue
import li.ansel.podcast.feed.Sidecars

class MainViewModel(app: Application) : AndroidViewModel(app) {

    private val repo: Repository = Repository.get(app)
    private val archiveRepo = ArchiveRepository.get(app)

    /** 全部歸檔(含已從清單淡出者);曲目清單用下方的 [archiveEpisodes]。 */
    val allArchiveEpisodes: StateFlow<List<ArchiveEpisode>> =
        archiveRepo.dao.observeAll()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** 歸檔曲目清單:只留 inCatalog 或已下載的集。 */
    val archiveEpisodes: StateFlow<List<ArchiveEpisode>> =
        allArchiveEpisodes.map { list -> list.filter { it.inCatalog || it.downloaded } }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** 可瀏覽的歸檔集合。 */
    val collections: StateFlow<List<ArchiveCollection>> = archiveRepo.collections

    /**
     * This is both the spinner state and the guard in refreshArchive. It is set before launch, so
     * a second call that arrives before the coroutine runs is already rejected.
     */
    val archiveRefreshing: MutableStateFlow<Boolean> = MutableStateFlow(false)

    /** 最近一次重抓歸檔失敗。 */
    val archiveUnavailable: MutableStateFlow<Boolean> = MutableStateFlow(false)

    /** 只在 WiFi 串流。 */
    val wifiStreamOnly: MutableStateFlow<Boolean> = MutableStateFlow(archiveRepo.wifiStreamOnly)

    /**
     * Initializers run in declaration order, so this block may only use properties declared above
     * it; fields such as _refreshing and episodes are still unset here.
     */
    init {
        // 建立時先重抓一次歸檔
        refreshArchive()
    }

    /** 重抓歸檔上游;已在抓就略過,失敗只標記 archiveUnavailable。 */
    fun refreshArchive() {
        if (archiveRefreshing.value) return
        archiveRefreshing.value = true
        viewModelScope.launch {
            try {
                archiveRepo.refresh()
                archiveUnavailable.value = false
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                archiveUnavailable.value = true
            } finally {
                // Clearing the flag in finally, even on cancellation, keeps later refreshArchive
                // calls from being ignored forever.
                archiveRefreshing.value = false
            }
        }
    }

    /** 先重建封面快取,再重抓歸檔。 */
    fun refreshArchiveCovers() {
        // The cover cache refresh is called on the caller's thread before the archive refetch is
        // launched.
        ArchiveCoverCache.get(getApplication()).refresh()
        refreshArchive()
    }

    /**
     * This persists the setting and also mirrors it, because needsCellularConsent reads the flow's
     * current value.
     */
    fun setWifiStreamOnly(value: Boolean) {
        archiveRepo.wifiStreamOnly = value
        wifiStreamOnly.value = value
    }

    /** 此刻串流這集前要不要先跳解釋(只 WiFi 開著且目前不在 WiFi;留存的不會來問)。 */
    fun needsCellularConsent(e: ArchiveEpisode): Boolean =
        !e.downloaded && wifiStreamOnly.value && !archiveRepo.isWifi

    suspend fun latestArchive(guid: String) = archiveRepo.dao.get(guid)

    suspend fun startArchive(guid: String) {
        archiveRepo.dao.clearPlayed(guid)
    }

    /**
     * On any failure other than cancellation, callers receive the fallback display string instead
     * of an exception.
     */
    suspend fun archiveTranscript(e: ArchiveEpisode) =
        try {
            archiveRepo.transcript(e)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            "文字稿暫時無法載入,請稍後重試。"
        }

    /** 下載切換:沒存→下載;已存或下載中→刪除。 */
    fun archiveDownload(e: ArchiveEpisode, wifi: Boolean = false) = viewModelScope.launch {
        // The toggle branch is chosen from the flags on the passed object, not from a fresh
        // database read, so an episode that is still downloading is deleted rather than restarted.
        if (e.downloaded || e.downloading) archiveRepo.deleteDownload(e.guid)
        else archiveRepo.download(e.guid, waitForWifi = wifi)
    }

    /** 排成 WiFi 下載;正在下載的先刪掉重排。 */
    fun queueArchiveWifi(e: ArchiveEpisode) = viewModelScope.launch {
        // Only an in-progress download is removed first. A completed one is not deleted, and
        // download is requested again with waitForWifi set.
        if (e.downloading) archiveRepo.deleteDownload(e.guid)
        archiveRepo.download(e.guid, waitForWifi = true)
    }

    private val _refreshing = MutableStateFlow(false)
    val refreshing: StateFlow<Boolean> = _refreshing.asStateFlow()

    /** 最近一次 refresh 失敗(null = 沒有/已恢復)。 */
    private val _error = MutableStateFlow<RefreshError?>(null)
    val error: StateFlow<RefreshError?> = _error.asStateFlow()

    /** 一次性訊息,避免重組重複顯示。 */
    private val _toasts = Channel<String>(Channel.BUFFERED)
    val toasts: Flow<String> = _toasts.receiveAsFlow()

    val episodes: StateFlow<List<Episode>> =
        repo.dao.observeVisible()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** 集 guid -> 章節表,在 IO 上預算。 */
    val chapters: StateFlow<Map<String, List<Chapter>>> =
        repo.dao.observeVisible()
            .map { eps -> eps.associate { it.guid to repo.chapters(it) } }
            .flowOn(Dispatchers.IO)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    /** 「我的」書架:Thinktank 的集 + 歸檔的集,在 IO 上組好。 */
    val meItems: StateFlow<List<MeItem>> =
        combine(repo.dao.observeMe(), archiveRepo.dao.observeMe()) { tk, ar ->
            tk.map { MeItem.thinktank(it, Sidecars.mainTopic(repo.chapters(it), it.title)) } + ar.map(MeItem::archive)
        }
            .flowOn(Dispatchers.IO)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    fun refresh(manual: Boolean = false) {
        // The flag is set inside the coroutine. Because viewModelScope dispatches on
        // Main.immediate, a call from the main thread sets it before launch returns.
        if (_refreshing.value) return
        viewModelScope.launch {
            _refreshing.value = true
            var err: RefreshError? = null
            // This snapshots the guids visible before the refresh. If every visible row afterwards
            // is already in this set, no new episode arrived, and a manual refresh shows "已是最新".
            // If episodes has no subscriber yet, the set may be empty, and then the toast is skipped
            // unless no row is visible.
            val before = episodes.value.map { it.guid }.toSet()
            try {
                repo.refresh()
                if (manual) {
                    // The database is read once directly, since episodes.value may not yet reflect
                    // the rows that the refresh wrote.
                    val after = repo.dao.observeVisible().first()
                    if (after.all { it.guid in before }) _toasts.trySend("已是最新")
                }
            } catch (e: Repository.RefreshException) {
                if (manual && e.unreachable) _toasts.trySend("還是連不到,等 Tailscale 連上再試")
                err = RefreshError(e.message.orEmpty(), e.unreachable)
            } finally {
                _refreshing.value = false
            }
            // This is assigned after finally, so a successful refresh resets a previous error to
            // null. A failed one stores message and unreachable, for example ("timeout", true).
            _error.value = err
        }
    }

    fun download(guid: String) = viewModelScope.launch { repo.download(guid) }

    fun deleteDownload(guid: String) = viewModelScope.launch { repo.deleteDownload(guid) }

    /** 收藏/取消收藏,並以 toast 回報。 */
    fun setFavorite(mediaId: String, on: Boolean) = viewModelScope.launch {
        // Archive media ids carry MEDIA_PREFIX; removing it leaves the archive guid.
        if (mediaId.startsWith(ArchiveEpisode.MEDIA_PREFIX)) {
            archiveRepo.setFavorite(mediaId.removePrefix(ArchiveEpisode.MEDIA_PREFIX), on)
            toast(if (on) "已收藏" else "已取消收藏")
            return@launch
        }
        // An id with no matching row ends the call silently, without changing anything or showing
        // a toast.
        val ep = repo.dao.get(mediaId) ?: return@launch
        repo.setFavorite(mediaId, on)
        toast(
            when {
                !on -> "已取消收藏;這集照常 30 天後刪"
                // A played episode with no local file gets the re-download message. Any other
                // favourited episode gets the keep message.
                ep.played && ep.localPath == null -> "已收藏;可用時會重新下載並保留"
                else -> "已收藏;可用的音檔會保留"
            },
        )
    }

    private val _wifiOnly = MutableStateFlow(repo.wifiOnly)
    val wifiOnly: StateFlow<Boolean> = _wifiOnly.asStateFlow()

    /**
     * This reads (0, 0L) until loadStorage finishes and replaces it with the value from
     * storageUsage.
     */
    private val _storage = MutableStateFlow(0 to 0L)
    val storage: StateFlow<Pair<Int, Long>> = _storage.asStateFlow()

    fun setWifiOnly(enabled: Boolean) {
        // 先更新 UI,再在背景存設定
        _wifiOnly.value = enabled
        viewModelScope.launch { repo.setWifiOnly(enabled) }
    }

    fun loadStorage() = viewModelScope.launch { _storage.value = repo.storageUsage() }

    /**
     * This uses the same non-suspending send, so a toast is dropped when the channel buffer is
     * full.
     */
    fun toast(message: String) {
        _toasts.trySend(message)
    }

    /** 重讀最新一筆。 */
    suspend fun latest(guid: String): Episode? = repo.dao.get(guid)

    /** 在 IO 上讀這集的文字稿 cues。 */
    suspend fun cues(episode: Episode): List<Cue> =
        withContext(Dispatchers.IO) { repo.cues(episode) }

}
