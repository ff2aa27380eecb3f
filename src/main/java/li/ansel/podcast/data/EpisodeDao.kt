/*
 * Room data-access interface for the episodes table: Flow queries re-emit whenever the table
 * changes, and suspend calls read, replace or patch rows by guid. Position, played and favorite
 * updates stamp a caller-supplied time, which the Me lists sort on.
 */
package li.ansel.podcast.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface EpisodeDao {
    /**
     * Emits null while no row has this guid.
     */
    @Query("SELECT * FROM episodes WHERE guid = :guid")
    fun observe(guid: String): Flow<Episode?>

    // Episodes still in the feed, plus any with a queued, running or finished download.
    @Query("SELECT * FROM episodes WHERE inFeed = 1 OR downloadState IN ('QUEUED','DOWNLOADING','DOWNLOADED')")
    fun observeVisible(): Flow<List<Episode>>

    // Rows for Me: favorites and anything listened to, whether or not still in the feed.
    @Query("SELECT * FROM episodes WHERE favorite = 1 OR lastPlayedAtMillis > 0")
    fun observeMe(): Flow<List<Episode>>

    @Query("SELECT * FROM episodes")
    suspend fun all(): List<Episode>

    /**
     * REPLACE rewrites the whole row on a guid clash, so position, favorite and download fields
     * take whatever the passed Episode holds.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(episodes: List<Episode>)

    @Query("SELECT * FROM episodes WHERE guid = :guid")
    suspend fun get(guid: String): Episode?

    @Query("UPDATE episodes SET downloadState = :state, downloadedBytes = :bytes, localPath = :path WHERE guid = :guid")
    suspend fun setDownload(guid: String, state: DownloadState, bytes: Long, path: String?)

    /**
     * Setting lastPlayedAtMillis here puts the episode into observeMe and History.
     */
    @Query("UPDATE episodes SET positionMs = :positionMs, lastPlayedAtMillis = :now WHERE guid = :guid")
    suspend fun setPosition(guid: String, positionMs: Long, now: Long)

    @Query("UPDATE episodes SET played = 1, lastPlayedAtMillis = :now WHERE guid = :guid")
    suspend fun markPlayed(guid: String, now: Long)

    /**
     * Unfavoriting still overwrites favoritedAtMillis with now.
     */
    @Query("UPDATE episodes SET favorite = :on, favoritedAtMillis = :now WHERE guid = :guid")
    suspend fun setFavorite(guid: String, on: Boolean, now: Long)

    @Query("UPDATE episodes SET chaptersPath = :chaptersPath, transcriptPath = :transcriptPath WHERE guid = :guid")
    suspend fun setSidecars(guid: String, chaptersPath: String?, transcriptPath: String?)

    /**
     * Zeroing lastPlayedAtMillis removes the row from History; played stays unchanged.
     */
    @Query("UPDATE episodes SET positionMs = 0, lastPlayedAtMillis = 0 WHERE guid = :guid")
    suspend fun clearPlayed(guid: String)

    @Query("DELETE FROM episodes WHERE guid = :guid")
    suspend fun delete(guid: String)
}
