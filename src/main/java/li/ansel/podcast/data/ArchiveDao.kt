/*
 * Room DAO for the archive_episodes table. It exposes newest-first Flows of all rows, of visible
 * audio rows, and of rows with progress or a favorite flag. It also provides one-shot reads, bulk
 * REPLACE writes, and single-column updates keyed by guid. mergeCatalog combines a full read with
 * a merged write.
 */
package li.ansel.podcast.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

/** 归档目 CRUD */
@Dao
interface ArchiveDao {
    @Query("SELECT * FROM archive_episodes ORDER BY date DESC, guid DESC")
    fun observeAll(): Flow<List<ArchiveEpisode>>

    /**
     * A row is visible only when its kind is audio and hasAudio is set.
     */
    @Query("SELECT * FROM archive_episodes WHERE kind = 'audio' AND hasAudio = 1 ORDER BY date DESC, guid DESC")
    fun observeVisible(): Flow<List<ArchiveEpisode>>

    /** 一次性全量读取 */
    @Query("SELECT * FROM archive_episodes")
    suspend fun all(): List<ArchiveEpisode>

    /** 在听/收藏子集 */
    @Query("SELECT * FROM archive_episodes WHERE kind = 'audio' AND (inCatalog = 1 OR skip = 1) AND (position > 0 OR favorite = 1) ORDER BY date DESC, guid DESC")
    fun observeMe(): Flow<List<ArchiveEpisode>>

    /**
     * Returns null when no row has this guid.
     */
    @Query("SELECT * FROM archive_episodes WHERE guid = :guid")
    suspend fun get(guid: String): ArchiveEpisode?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(rows: List<ArchiveEpisode>)

    /** 以库内全量为基线合并目录后写回 */
    @Transaction
    suspend fun mergeCatalog(items: List<ArchiveEpisode>) {
        // @Transaction makes this read and the following upsert one atomic unit, so writes made in
        // between cannot be lost by the merge.
        val current = all()
        // With REPLACE, a conflicting row is rewritten whole, so every column comes from the
        // result of merge.
        upsert(ArchiveCatalog.merge(current, items))
    }

    /**
     * Each update is keyed by guid, so an unknown guid changes no row.
     */
    @Query("UPDATE archive_episodes SET position = :position, positionAt = :now WHERE guid = :guid")
    suspend fun setPosition(guid: String, position: Long, now: Long)

    /**
     * Changes only playedAt; position stays as it is.
     */
    @Query("UPDATE archive_episodes SET playedAt = :now WHERE guid = :guid")
    suspend fun markPlayed(guid: String, now: Long)

    /** 清除播放进度 */
    @Query("UPDATE archive_episodes SET position = 0 WHERE guid = :guid")
    suspend fun clearPlayed(guid: String)

    /**
     * favoriteAt is stamped when the flag is turned off as well as on.
     */
    @Query("UPDATE archive_episodes SET favorite = :on, favoriteAt = :now WHERE guid = :guid")
    suspend fun setFavorite(guid: String, on: Boolean, now: Long)

    /**
     * State, byte counts and localPath are written together in one statement; a null path stores
     * NULL.
     */
    @Query("UPDATE archive_episodes SET downloadState = :state, downloadedBytes = :bytes, downloadTotal = :total, localPath = :path WHERE guid = :guid")
    suspend fun setDownload(guid: String, state: DownloadState, bytes: Long, total: Long, path: String?)
}
