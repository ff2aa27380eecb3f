/*
 * Decides, without storage or network, how a fetched feed merges into stored episodes, what
 * cleanup removes or strips of its file, which episode to auto-download, where playback resumes
 * after a long pause, and whether a download or sidecar cache is complete or stale. merge does not
 * drop episodes that left the feed; it flags them inFeed = false, and cleanup acts on that flag,
 * so delisting only takes effect once a merge has run. Episodes are never mutated; every change is
 * a copy.
 */
package li.ansel.podcast.data

import li.ansel.podcast.feed.FeedItem

/**
 * 抓取策略中「纯」的部分 —— 不碰 Room / 磁盘 / 网络，只有合并、清理、回退的决策。
 */
object Policy {
    /**
     * 30 × 24 × 3,600,000 = 2,592,000,000 ms; the Long suffix on the first factor keeps the
     * product from overflowing Int.
     */
    const val RETENTION_MILLIS = 30L * 24 * 3_600_000  // 发布一个月后再删

    // 音频缓存 sidecar 的格式版本：格式变了就把它加一，旧版缓存即被废弃重建。
    const val SIDECAR_CACHE_VERSION = 1

    /**
     * 音频字节的身份：guid 不变但 enclosureUrl 或 enclosureLength 变了 ⇒
     * 发布方事后换了音频。
     * 长度只有两边都已知（都 > 0）时才比较，否则无法判断，保持旧身份。
     */
    fun contentReplaced(old: Episode, item: FeedItem): Boolean {
        // The URL check is unconditional, but a length of 0 or less on either side means unknown,
        // so 0 vs 1,234 never counts as replaced.
        return old.enclosureUrl != item.enclosureUrl ||
            (old.enclosureLength > 0 && item.enclosureLength > 0 &&
                old.enclosureLength != item.enclosureLength)
    }

    /**
     * 把新抓到的 [feed] 合并进现有 [existing]。
     *
     * - 仍在 feed 里的：刷新元数据，用户状态原样保留；音频被替换时重置与旧音频绑定的状态。
     * - feed 里新出现的：从空壳开始建行。
     * - 已不在 feed 里的：标为下架（[Episode.inFeed] = false），清理交给 [cleanup]。
     */
    fun merge(existing: List<Episode>, feed: List<FeedItem>): List<Episode> {
        // 按 guid 合并。
        val byGuid = HashMap<String, Episode>(
            (existing.size * 4 / 3 + 1).coerceAtLeast(16),
        )
        // With duplicate guids in existing, the later row wins.
        for (e in existing) byGuid[e.guid] = e

        // Output keeps feed order; each item starts from its old row (reset if the audio changed)
        // or a blank row, then all feed metadata is overwritten and inFeed is set back to true.
        val updated = feed.map { item ->
            (byGuid[item.guid]?.let { old ->
                // 同 guid 不代表同音频：与旧音频绑定的下载、进度与缓存一律作废。
                if (contentReplaced(old, item)) {
                    // Fields not listed here, such as favorite, survive the reset; only download,
                    // position, played and the chapter and transcript file paths are cleared.
                    old.copy(
                        downloadState = DownloadState.NONE,
                        downloadedBytes = 0L,
                        localPath = null,
                        positionMs = 0L,
                        played = false,
                        chaptersPath = null,
                        transcriptPath = null,
                    )
                } else {
                    old
                }
            }
                // 没有旧行：从只带 guid 的空壳开始。
                ?: Episode(item.guid, "", 0L, 0L, "", "", 0L)).copy(
                    title = item.title,
                    pubDateMillis = item.pubDateMillis,
                    durationSeconds = item.durationSeconds,
                    description = item.description,
                    enclosureUrl = item.enclosureUrl,
                    enclosureLength = item.enclosureLength,
                    inFeed = true,
                    chaptersUrl = item.chaptersUrl,
                    transcriptUrl = item.transcriptUrl,
                    coverUrl = item.coverUrl,
                )
        }

        // seen 集合让找消失行是 O(existing+feed) 而非 O(existing×feed)。
        val seen = feed.mapTo(HashSet(feed.size)) { it.guid }
        // Rows missing from the feed are kept with inFeed = false so cleanup can decide on them
        // later.
        val fading = existing.filter { it.guid !in seen }
            .map { it.copy(inFeed = false) }
        // Feed rows come first and delisted rows are appended after them.
        return updated + fading
    }

    /**
     * 已不在 feed 里且没有本地文件。
     */
    fun delisted(e: Episode): Boolean = !e.inFeed && e.localPath == null

    /** [cleanup] 的动作：要么整条删除，要么只删本地文件。 */
    sealed interface Cleanup {
        data class Remove(val episode: Episode) : Cleanup
        data class DeleteFile(val episode: Episode) : Cleanup
    }

    /**
     * 清理：正在播放的（[playingGuid]）与收藏的一律不动。其余：
     * 发布满 30 天 / 下架且无本地文件 / 下架且已听完 → 整条删除；
     * 已听完且有本地文件 → 只删文件。
     */
    fun cleanup(
        episodes: List<Episode>,
        now: Long,
        playingGuid: String?,
    ): List<Cleanup> = episodes.mapNotNull { e ->
        val hasFile = e.localPath != null
        val playing = e.guid == playingGuid
        when {
            // Branch order matters: the playing episode and favorites are exempt before any age or
            // delisting check.
            playing -> null
            e.favorite -> null
            // Age only counts when a publish date is known (> 0); e.g. published 31 days before
            // now → Remove, even if still in the feed.
            e.pubDateMillis > 0 && now - e.pubDateMillis > RETENTION_MILLIS -> Cleanup.Remove(e)
            !e.inFeed && !hasFile -> Cleanup.Remove(e)
            !e.inFeed && e.played -> Cleanup.Remove(e)
            // A played episode still in the feed keeps its row and loses only its file.
            e.played && hasFile -> Cleanup.DeleteFile(e)
            else -> null
        }
    }

    /**
     * 该自动下载的那一集：feed 内最新发布的一集；已听完、或下载状态不是 NONE / FAILED 的不要。
     */
    fun autoDownloadTarget(episodes: List<Episode>): Episode? =
        episodes.filter { it.inFeed }.maxByOrNull { it.pubDateMillis }
            ?.takeUnless {
                // Only the newest in-feed episode is considered; if it is played or in any state
                // other than NONE or FAILED, the result is null rather than an older episode.
                it.played ||
                    it.downloadState !in setOf(DownloadState.NONE, DownloadState.FAILED)
            }

    /** 在 feed 内、没有本地文件、且不在排队或下载中的集。 */
    fun favoriteNeedsDownload(e: Episode): Boolean =
        e.inFeed && e.localPath == null &&
            e.downloadState != DownloadState.QUEUED &&
            e.downloadState != DownloadState.DOWNLOADING

    // ── 回听（续播）回退策略 ──────────────────────────────────────
    // 暂停久了再续播时往回退几秒，把上下文补回来。
    /** 暂停超过这么久才回退 —— 短时间暂停不必倒带。 */
    const val REWIND_AFTER_PAUSE_MILLIS = 10L * 60_000L
    /** 命中时从暂停点往回退的毫秒。 */
    const val REWIND_MILLIS = 10_000L

    /**
     * 续播位置：[pausedForMillis] ≥ [REWIND_AFTER_PAUSE_MILLIS] → 回退 [REWIND_MILLIS]（夹零）；
     * 否则原样返回。
     */
    fun resumePosition(positionMs: Long, pausedForMillis: Long): Long =
        if (pausedForMillis >= REWIND_AFTER_PAUSE_MILLIS)
            (positionMs - REWIND_MILLIS).coerceAtLeast(0L)
        else positionMs

    /**
     * 下载是否「写完」：enclosure 声明了长度就以它为准；否则以服务端总长兜底；
     * 都未知则退回「非空」。[serverTotal] 未知传 0。
     */
    fun isComplete(fileLength: Long, enclosureLength: Long, serverTotal: Long = 0L): Boolean =
        when {
            // A declared enclosure length takes precedence over serverTotal; an empty file never
            // matches a positive length.
            enclosureLength > 0L -> fileLength == enclosureLength
            serverTotal > 0L -> fileLength == serverTotal
            else -> fileLength > 0L
        }

    /**
     * 音频缓存 sidecar 是否该重建：已存版本落后于当前格式版本
     * [SIDECAR_CACHE_VERSION] 即废弃。从未写过（存 0）= 落后；同版本不动。
     */
    fun needsSidecarCacheMigration(storedVersion: Int): Boolean =
        storedVersion < SIDECAR_CACHE_VERSION
}
