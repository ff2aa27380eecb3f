package li.ansel.podcast.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class EpisodeDao_Impl(
  __db: RoomDatabase,
) : EpisodeDao {
  private val __db: RoomDatabase

  private val __upsertAdapterOfEpisode: EntityUpsertAdapter<Episode>

  init {
    this.__db = __db
    this.__upsertAdapterOfEpisode = EntityUpsertAdapter<Episode>(object : EntityInsertAdapter<Episode>() {
      protected override fun createQuery(): String =
          "INSERT INTO `episodes` (`guid`,`title`,`pubDateMillis`,`durationSeconds`,`description`,`enclosureUrl`,`enclosureLength`,`inFeed`,`downloadState`,`downloadedBytes`,`localPath`,`positionMs`,`played`,`lastPlayedAtMillis`,`chaptersUrl`,`transcriptUrl`,`chaptersPath`,`transcriptPath`,`coverUrl`,`favorite`,`favoritedAtMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: Episode) {
        statement.bindText(1, entity.guid)
        statement.bindText(2, entity.title)
        statement.bindLong(3, entity.pubDateMillis)
        statement.bindLong(4, entity.durationSeconds)
        statement.bindText(5, entity.description)
        statement.bindText(6, entity.enclosureUrl)
        statement.bindLong(7, entity.enclosureLength)
        val _tmp: Int = if (entity.inFeed) 1 else 0
        statement.bindLong(8, _tmp.toLong())
        statement.bindText(9, __DownloadState_enumToString(entity.downloadState))
        statement.bindLong(10, entity.downloadedBytes)
        val _tmpLocalPath: String? = entity.localPath
        if (_tmpLocalPath == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpLocalPath)
        }
        statement.bindLong(12, entity.positionMs)
        val _tmp_1: Int = if (entity.played) 1 else 0
        statement.bindLong(13, _tmp_1.toLong())
        statement.bindLong(14, entity.lastPlayedAtMillis)
        val _tmpChaptersUrl: String? = entity.chaptersUrl
        if (_tmpChaptersUrl == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpChaptersUrl)
        }
        val _tmpTranscriptUrl: String? = entity.transcriptUrl
        if (_tmpTranscriptUrl == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpTranscriptUrl)
        }
        val _tmpChaptersPath: String? = entity.chaptersPath
        if (_tmpChaptersPath == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpChaptersPath)
        }
        val _tmpTranscriptPath: String? = entity.transcriptPath
        if (_tmpTranscriptPath == null) {
          statement.bindNull(18)
        } else {
          statement.bindText(18, _tmpTranscriptPath)
        }
        val _tmpCoverUrl: String? = entity.coverUrl
        if (_tmpCoverUrl == null) {
          statement.bindNull(19)
        } else {
          statement.bindText(19, _tmpCoverUrl)
        }
        val _tmp_2: Int = if (entity.favorite) 1 else 0
        statement.bindLong(20, _tmp_2.toLong())
        statement.bindLong(21, entity.favoritedAtMillis)
      }
    }, object : EntityDeleteOrUpdateAdapter<Episode>() {
      protected override fun createQuery(): String =
          "UPDATE `episodes` SET `guid` = ?,`title` = ?,`pubDateMillis` = ?,`durationSeconds` = ?,`description` = ?,`enclosureUrl` = ?,`enclosureLength` = ?,`inFeed` = ?,`downloadState` = ?,`downloadedBytes` = ?,`localPath` = ?,`positionMs` = ?,`played` = ?,`lastPlayedAtMillis` = ?,`chaptersUrl` = ?,`transcriptUrl` = ?,`chaptersPath` = ?,`transcriptPath` = ?,`coverUrl` = ?,`favorite` = ?,`favoritedAtMillis` = ? WHERE `guid` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: Episode) {
        statement.bindText(1, entity.guid)
        statement.bindText(2, entity.title)
        statement.bindLong(3, entity.pubDateMillis)
        statement.bindLong(4, entity.durationSeconds)
        statement.bindText(5, entity.description)
        statement.bindText(6, entity.enclosureUrl)
        statement.bindLong(7, entity.enclosureLength)
        val _tmp: Int = if (entity.inFeed) 1 else 0
        statement.bindLong(8, _tmp.toLong())
        statement.bindText(9, __DownloadState_enumToString(entity.downloadState))
        statement.bindLong(10, entity.downloadedBytes)
        val _tmpLocalPath: String? = entity.localPath
        if (_tmpLocalPath == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpLocalPath)
        }
        statement.bindLong(12, entity.positionMs)
        val _tmp_1: Int = if (entity.played) 1 else 0
        statement.bindLong(13, _tmp_1.toLong())
        statement.bindLong(14, entity.lastPlayedAtMillis)
        val _tmpChaptersUrl: String? = entity.chaptersUrl
        if (_tmpChaptersUrl == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpChaptersUrl)
        }
        val _tmpTranscriptUrl: String? = entity.transcriptUrl
        if (_tmpTranscriptUrl == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpTranscriptUrl)
        }
        val _tmpChaptersPath: String? = entity.chaptersPath
        if (_tmpChaptersPath == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpChaptersPath)
        }
        val _tmpTranscriptPath: String? = entity.transcriptPath
        if (_tmpTranscriptPath == null) {
          statement.bindNull(18)
        } else {
          statement.bindText(18, _tmpTranscriptPath)
        }
        val _tmpCoverUrl: String? = entity.coverUrl
        if (_tmpCoverUrl == null) {
          statement.bindNull(19)
        } else {
          statement.bindText(19, _tmpCoverUrl)
        }
        val _tmp_2: Int = if (entity.favorite) 1 else 0
        statement.bindLong(20, _tmp_2.toLong())
        statement.bindLong(21, entity.favoritedAtMillis)
        statement.bindText(22, entity.guid)
      }
    })
  }

  public override suspend fun upsert(episodes: List<Episode>): Unit = performSuspending(__db, false,
      true) { _connection ->
    __upsertAdapterOfEpisode.upsert(_connection, episodes)
  }

  public override fun observeVisible(): Flow<List<Episode>> {
    val _sql: String =
        "SELECT * FROM episodes WHERE inFeed = 1 OR downloadState = 'DONE' ORDER BY pubDateMillis DESC"
    return createFlow(__db, false, arrayOf("episodes")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfGuid: Int = getColumnIndexOrThrow(_stmt, "guid")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPubDateMillis: Int = getColumnIndexOrThrow(_stmt, "pubDateMillis")
        val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfEnclosureUrl: Int = getColumnIndexOrThrow(_stmt, "enclosureUrl")
        val _columnIndexOfEnclosureLength: Int = getColumnIndexOrThrow(_stmt, "enclosureLength")
        val _columnIndexOfInFeed: Int = getColumnIndexOrThrow(_stmt, "inFeed")
        val _columnIndexOfDownloadState: Int = getColumnIndexOrThrow(_stmt, "downloadState")
        val _columnIndexOfDownloadedBytes: Int = getColumnIndexOrThrow(_stmt, "downloadedBytes")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfPositionMs: Int = getColumnIndexOrThrow(_stmt, "positionMs")
        val _columnIndexOfPlayed: Int = getColumnIndexOrThrow(_stmt, "played")
        val _columnIndexOfLastPlayedAtMillis: Int = getColumnIndexOrThrow(_stmt, "lastPlayedAtMillis")
        val _columnIndexOfChaptersUrl: Int = getColumnIndexOrThrow(_stmt, "chaptersUrl")
        val _columnIndexOfTranscriptUrl: Int = getColumnIndexOrThrow(_stmt, "transcriptUrl")
        val _columnIndexOfChaptersPath: Int = getColumnIndexOrThrow(_stmt, "chaptersPath")
        val _columnIndexOfTranscriptPath: Int = getColumnIndexOrThrow(_stmt, "transcriptPath")
        val _columnIndexOfCoverUrl: Int = getColumnIndexOrThrow(_stmt, "coverUrl")
        val _columnIndexOfFavorite: Int = getColumnIndexOrThrow(_stmt, "favorite")
        val _columnIndexOfFavoritedAtMillis: Int = getColumnIndexOrThrow(_stmt, "favoritedAtMillis")
        val _result: MutableList<Episode> = mutableListOf()
        while (_stmt.step()) {
          val _item: Episode
          val _tmpGuid: String
          _tmpGuid = _stmt.getText(_columnIndexOfGuid)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPubDateMillis: Long
          _tmpPubDateMillis = _stmt.getLong(_columnIndexOfPubDateMillis)
          val _tmpDurationSeconds: Long
          _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpEnclosureUrl: String
          _tmpEnclosureUrl = _stmt.getText(_columnIndexOfEnclosureUrl)
          val _tmpEnclosureLength: Long
          _tmpEnclosureLength = _stmt.getLong(_columnIndexOfEnclosureLength)
          val _tmpInFeed: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfInFeed).toInt()
          _tmpInFeed = _tmp != 0
          val _tmpDownloadState: DownloadState
          _tmpDownloadState = __DownloadState_stringToEnum(_stmt.getText(_columnIndexOfDownloadState))
          val _tmpDownloadedBytes: Long
          _tmpDownloadedBytes = _stmt.getLong(_columnIndexOfDownloadedBytes)
          val _tmpLocalPath: String?
          if (_stmt.isNull(_columnIndexOfLocalPath)) {
            _tmpLocalPath = null
          } else {
            _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          }
          val _tmpPositionMs: Long
          _tmpPositionMs = _stmt.getLong(_columnIndexOfPositionMs)
          val _tmpPlayed: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPlayed).toInt()
          _tmpPlayed = _tmp_1 != 0
          val _tmpLastPlayedAtMillis: Long
          _tmpLastPlayedAtMillis = _stmt.getLong(_columnIndexOfLastPlayedAtMillis)
          val _tmpChaptersUrl: String?
          if (_stmt.isNull(_columnIndexOfChaptersUrl)) {
            _tmpChaptersUrl = null
          } else {
            _tmpChaptersUrl = _stmt.getText(_columnIndexOfChaptersUrl)
          }
          val _tmpTranscriptUrl: String?
          if (_stmt.isNull(_columnIndexOfTranscriptUrl)) {
            _tmpTranscriptUrl = null
          } else {
            _tmpTranscriptUrl = _stmt.getText(_columnIndexOfTranscriptUrl)
          }
          val _tmpChaptersPath: String?
          if (_stmt.isNull(_columnIndexOfChaptersPath)) {
            _tmpChaptersPath = null
          } else {
            _tmpChaptersPath = _stmt.getText(_columnIndexOfChaptersPath)
          }
          val _tmpTranscriptPath: String?
          if (_stmt.isNull(_columnIndexOfTranscriptPath)) {
            _tmpTranscriptPath = null
          } else {
            _tmpTranscriptPath = _stmt.getText(_columnIndexOfTranscriptPath)
          }
          val _tmpCoverUrl: String?
          if (_stmt.isNull(_columnIndexOfCoverUrl)) {
            _tmpCoverUrl = null
          } else {
            _tmpCoverUrl = _stmt.getText(_columnIndexOfCoverUrl)
          }
          val _tmpFavorite: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfFavorite).toInt()
          _tmpFavorite = _tmp_2 != 0
          val _tmpFavoritedAtMillis: Long
          _tmpFavoritedAtMillis = _stmt.getLong(_columnIndexOfFavoritedAtMillis)
          _item =
              Episode(_tmpGuid,_tmpTitle,_tmpPubDateMillis,_tmpDurationSeconds,_tmpDescription,_tmpEnclosureUrl,_tmpEnclosureLength,_tmpInFeed,_tmpDownloadState,_tmpDownloadedBytes,_tmpLocalPath,_tmpPositionMs,_tmpPlayed,_tmpLastPlayedAtMillis,_tmpChaptersUrl,_tmpTranscriptUrl,_tmpChaptersPath,_tmpTranscriptPath,_tmpCoverUrl,_tmpFavorite,_tmpFavoritedAtMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun all(): List<Episode> {
    val _sql: String = "SELECT * FROM episodes"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfGuid: Int = getColumnIndexOrThrow(_stmt, "guid")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPubDateMillis: Int = getColumnIndexOrThrow(_stmt, "pubDateMillis")
        val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfEnclosureUrl: Int = getColumnIndexOrThrow(_stmt, "enclosureUrl")
        val _columnIndexOfEnclosureLength: Int = getColumnIndexOrThrow(_stmt, "enclosureLength")
        val _columnIndexOfInFeed: Int = getColumnIndexOrThrow(_stmt, "inFeed")
        val _columnIndexOfDownloadState: Int = getColumnIndexOrThrow(_stmt, "downloadState")
        val _columnIndexOfDownloadedBytes: Int = getColumnIndexOrThrow(_stmt, "downloadedBytes")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfPositionMs: Int = getColumnIndexOrThrow(_stmt, "positionMs")
        val _columnIndexOfPlayed: Int = getColumnIndexOrThrow(_stmt, "played")
        val _columnIndexOfLastPlayedAtMillis: Int = getColumnIndexOrThrow(_stmt, "lastPlayedAtMillis")
        val _columnIndexOfChaptersUrl: Int = getColumnIndexOrThrow(_stmt, "chaptersUrl")
        val _columnIndexOfTranscriptUrl: Int = getColumnIndexOrThrow(_stmt, "transcriptUrl")
        val _columnIndexOfChaptersPath: Int = getColumnIndexOrThrow(_stmt, "chaptersPath")
        val _columnIndexOfTranscriptPath: Int = getColumnIndexOrThrow(_stmt, "transcriptPath")
        val _columnIndexOfCoverUrl: Int = getColumnIndexOrThrow(_stmt, "coverUrl")
        val _columnIndexOfFavorite: Int = getColumnIndexOrThrow(_stmt, "favorite")
        val _columnIndexOfFavoritedAtMillis: Int = getColumnIndexOrThrow(_stmt, "favoritedAtMillis")
        val _result: MutableList<Episode> = mutableListOf()
        while (_stmt.step()) {
          val _item: Episode
          val _tmpGuid: String
          _tmpGuid = _stmt.getText(_columnIndexOfGuid)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPubDateMillis: Long
          _tmpPubDateMillis = _stmt.getLong(_columnIndexOfPubDateMillis)
          val _tmpDurationSeconds: Long
          _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpEnclosureUrl: String
          _tmpEnclosureUrl = _stmt.getText(_columnIndexOfEnclosureUrl)
          val _tmpEnclosureLength: Long
          _tmpEnclosureLength = _stmt.getLong(_columnIndexOfEnclosureLength)
          val _tmpInFeed: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfInFeed).toInt()
          _tmpInFeed = _tmp != 0
          val _tmpDownloadState: DownloadState
          _tmpDownloadState = __DownloadState_stringToEnum(_stmt.getText(_columnIndexOfDownloadState))
          val _tmpDownloadedBytes: Long
          _tmpDownloadedBytes = _stmt.getLong(_columnIndexOfDownloadedBytes)
          val _tmpLocalPath: String?
          if (_stmt.isNull(_columnIndexOfLocalPath)) {
            _tmpLocalPath = null
          } else {
            _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          }
          val _tmpPositionMs: Long
          _tmpPositionMs = _stmt.getLong(_columnIndexOfPositionMs)
          val _tmpPlayed: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPlayed).toInt()
          _tmpPlayed = _tmp_1 != 0
          val _tmpLastPlayedAtMillis: Long
          _tmpLastPlayedAtMillis = _stmt.getLong(_columnIndexOfLastPlayedAtMillis)
          val _tmpChaptersUrl: String?
          if (_stmt.isNull(_columnIndexOfChaptersUrl)) {
            _tmpChaptersUrl = null
          } else {
            _tmpChaptersUrl = _stmt.getText(_columnIndexOfChaptersUrl)
          }
          val _tmpTranscriptUrl: String?
          if (_stmt.isNull(_columnIndexOfTranscriptUrl)) {
            _tmpTranscriptUrl = null
          } else {
            _tmpTranscriptUrl = _stmt.getText(_columnIndexOfTranscriptUrl)
          }
          val _tmpChaptersPath: String?
          if (_stmt.isNull(_columnIndexOfChaptersPath)) {
            _tmpChaptersPath = null
          } else {
            _tmpChaptersPath = _stmt.getText(_columnIndexOfChaptersPath)
          }
          val _tmpTranscriptPath: String?
          if (_stmt.isNull(_columnIndexOfTranscriptPath)) {
            _tmpTranscriptPath = null
          } else {
            _tmpTranscriptPath = _stmt.getText(_columnIndexOfTranscriptPath)
          }
          val _tmpCoverUrl: String?
          if (_stmt.isNull(_columnIndexOfCoverUrl)) {
            _tmpCoverUrl = null
          } else {
            _tmpCoverUrl = _stmt.getText(_columnIndexOfCoverUrl)
          }
          val _tmpFavorite: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfFavorite).toInt()
          _tmpFavorite = _tmp_2 != 0
          val _tmpFavoritedAtMillis: Long
          _tmpFavoritedAtMillis = _stmt.getLong(_columnIndexOfFavoritedAtMillis)
          _item =
              Episode(_tmpGuid,_tmpTitle,_tmpPubDateMillis,_tmpDurationSeconds,_tmpDescription,_tmpEnclosureUrl,_tmpEnclosureLength,_tmpInFeed,_tmpDownloadState,_tmpDownloadedBytes,_tmpLocalPath,_tmpPositionMs,_tmpPlayed,_tmpLastPlayedAtMillis,_tmpChaptersUrl,_tmpTranscriptUrl,_tmpChaptersPath,_tmpTranscriptPath,_tmpCoverUrl,_tmpFavorite,_tmpFavoritedAtMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun get(guid: String): Episode? {
    val _sql: String = "SELECT * FROM episodes WHERE guid = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, guid)
        val _columnIndexOfGuid: Int = getColumnIndexOrThrow(_stmt, "guid")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPubDateMillis: Int = getColumnIndexOrThrow(_stmt, "pubDateMillis")
        val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfEnclosureUrl: Int = getColumnIndexOrThrow(_stmt, "enclosureUrl")
        val _columnIndexOfEnclosureLength: Int = getColumnIndexOrThrow(_stmt, "enclosureLength")
        val _columnIndexOfInFeed: Int = getColumnIndexOrThrow(_stmt, "inFeed")
        val _columnIndexOfDownloadState: Int = getColumnIndexOrThrow(_stmt, "downloadState")
        val _columnIndexOfDownloadedBytes: Int = getColumnIndexOrThrow(_stmt, "downloadedBytes")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfPositionMs: Int = getColumnIndexOrThrow(_stmt, "positionMs")
        val _columnIndexOfPlayed: Int = getColumnIndexOrThrow(_stmt, "played")
        val _columnIndexOfLastPlayedAtMillis: Int = getColumnIndexOrThrow(_stmt, "lastPlayedAtMillis")
        val _columnIndexOfChaptersUrl: Int = getColumnIndexOrThrow(_stmt, "chaptersUrl")
        val _columnIndexOfTranscriptUrl: Int = getColumnIndexOrThrow(_stmt, "transcriptUrl")
        val _columnIndexOfChaptersPath: Int = getColumnIndexOrThrow(_stmt, "chaptersPath")
        val _columnIndexOfTranscriptPath: Int = getColumnIndexOrThrow(_stmt, "transcriptPath")
        val _columnIndexOfCoverUrl: Int = getColumnIndexOrThrow(_stmt, "coverUrl")
        val _columnIndexOfFavorite: Int = getColumnIndexOrThrow(_stmt, "favorite")
        val _columnIndexOfFavoritedAtMillis: Int = getColumnIndexOrThrow(_stmt, "favoritedAtMillis")
        val _result: Episode?
        if (_stmt.step()) {
          val _tmpGuid: String
          _tmpGuid = _stmt.getText(_columnIndexOfGuid)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPubDateMillis: Long
          _tmpPubDateMillis = _stmt.getLong(_columnIndexOfPubDateMillis)
          val _tmpDurationSeconds: Long
          _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpEnclosureUrl: String
          _tmpEnclosureUrl = _stmt.getText(_columnIndexOfEnclosureUrl)
          val _tmpEnclosureLength: Long
          _tmpEnclosureLength = _stmt.getLong(_columnIndexOfEnclosureLength)
          val _tmpInFeed: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfInFeed).toInt()
          _tmpInFeed = _tmp != 0
          val _tmpDownloadState: DownloadState
          _tmpDownloadState = __DownloadState_stringToEnum(_stmt.getText(_columnIndexOfDownloadState))
          val _tmpDownloadedBytes: Long
          _tmpDownloadedBytes = _stmt.getLong(_columnIndexOfDownloadedBytes)
          val _tmpLocalPath: String?
          if (_stmt.isNull(_columnIndexOfLocalPath)) {
            _tmpLocalPath = null
          } else {
            _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          }
          val _tmpPositionMs: Long
          _tmpPositionMs = _stmt.getLong(_columnIndexOfPositionMs)
          val _tmpPlayed: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPlayed).toInt()
          _tmpPlayed = _tmp_1 != 0
          val _tmpLastPlayedAtMillis: Long
          _tmpLastPlayedAtMillis = _stmt.getLong(_columnIndexOfLastPlayedAtMillis)
          val _tmpChaptersUrl: String?
          if (_stmt.isNull(_columnIndexOfChaptersUrl)) {
            _tmpChaptersUrl = null
          } else {
            _tmpChaptersUrl = _stmt.getText(_columnIndexOfChaptersUrl)
          }
          val _tmpTranscriptUrl: String?
          if (_stmt.isNull(_columnIndexOfTranscriptUrl)) {
            _tmpTranscriptUrl = null
          } else {
            _tmpTranscriptUrl = _stmt.getText(_columnIndexOfTranscriptUrl)
          }
          val _tmpChaptersPath: String?
          if (_stmt.isNull(_columnIndexOfChaptersPath)) {
            _tmpChaptersPath = null
          } else {
            _tmpChaptersPath = _stmt.getText(_columnIndexOfChaptersPath)
          }
          val _tmpTranscriptPath: String?
          if (_stmt.isNull(_columnIndexOfTranscriptPath)) {
            _tmpTranscriptPath = null
          } else {
            _tmpTranscriptPath = _stmt.getText(_columnIndexOfTranscriptPath)
          }
          val _tmpCoverUrl: String?
          if (_stmt.isNull(_columnIndexOfCoverUrl)) {
            _tmpCoverUrl = null
          } else {
            _tmpCoverUrl = _stmt.getText(_columnIndexOfCoverUrl)
          }
          val _tmpFavorite: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfFavorite).toInt()
          _tmpFavorite = _tmp_2 != 0
          val _tmpFavoritedAtMillis: Long
          _tmpFavoritedAtMillis = _stmt.getLong(_columnIndexOfFavoritedAtMillis)
          _result =
              Episode(_tmpGuid,_tmpTitle,_tmpPubDateMillis,_tmpDurationSeconds,_tmpDescription,_tmpEnclosureUrl,_tmpEnclosureLength,_tmpInFeed,_tmpDownloadState,_tmpDownloadedBytes,_tmpLocalPath,_tmpPositionMs,_tmpPlayed,_tmpLastPlayedAtMillis,_tmpChaptersUrl,_tmpTranscriptUrl,_tmpChaptersPath,_tmpTranscriptPath,_tmpCoverUrl,_tmpFavorite,_tmpFavoritedAtMillis)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observe(guid: String): Flow<Episode?> {
    val _sql: String = "SELECT * FROM episodes WHERE guid = ?"
    return createFlow(__db, false, arrayOf("episodes")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, guid)
        val _columnIndexOfGuid: Int = getColumnIndexOrThrow(_stmt, "guid")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPubDateMillis: Int = getColumnIndexOrThrow(_stmt, "pubDateMillis")
        val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfEnclosureUrl: Int = getColumnIndexOrThrow(_stmt, "enclosureUrl")
        val _columnIndexOfEnclosureLength: Int = getColumnIndexOrThrow(_stmt, "enclosureLength")
        val _columnIndexOfInFeed: Int = getColumnIndexOrThrow(_stmt, "inFeed")
        val _columnIndexOfDownloadState: Int = getColumnIndexOrThrow(_stmt, "downloadState")
        val _columnIndexOfDownloadedBytes: Int = getColumnIndexOrThrow(_stmt, "downloadedBytes")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfPositionMs: Int = getColumnIndexOrThrow(_stmt, "positionMs")
        val _columnIndexOfPlayed: Int = getColumnIndexOrThrow(_stmt, "played")
        val _columnIndexOfLastPlayedAtMillis: Int = getColumnIndexOrThrow(_stmt, "lastPlayedAtMillis")
        val _columnIndexOfChaptersUrl: Int = getColumnIndexOrThrow(_stmt, "chaptersUrl")
        val _columnIndexOfTranscriptUrl: Int = getColumnIndexOrThrow(_stmt, "transcriptUrl")
        val _columnIndexOfChaptersPath: Int = getColumnIndexOrThrow(_stmt, "chaptersPath")
        val _columnIndexOfTranscriptPath: Int = getColumnIndexOrThrow(_stmt, "transcriptPath")
        val _columnIndexOfCoverUrl: Int = getColumnIndexOrThrow(_stmt, "coverUrl")
        val _columnIndexOfFavorite: Int = getColumnIndexOrThrow(_stmt, "favorite")
        val _columnIndexOfFavoritedAtMillis: Int = getColumnIndexOrThrow(_stmt, "favoritedAtMillis")
        val _result: Episode?
        if (_stmt.step()) {
          val _tmpGuid: String
          _tmpGuid = _stmt.getText(_columnIndexOfGuid)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPubDateMillis: Long
          _tmpPubDateMillis = _stmt.getLong(_columnIndexOfPubDateMillis)
          val _tmpDurationSeconds: Long
          _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpEnclosureUrl: String
          _tmpEnclosureUrl = _stmt.getText(_columnIndexOfEnclosureUrl)
          val _tmpEnclosureLength: Long
          _tmpEnclosureLength = _stmt.getLong(_columnIndexOfEnclosureLength)
          val _tmpInFeed: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfInFeed).toInt()
          _tmpInFeed = _tmp != 0
          val _tmpDownloadState: DownloadState
          _tmpDownloadState = __DownloadState_stringToEnum(_stmt.getText(_columnIndexOfDownloadState))
          val _tmpDownloadedBytes: Long
          _tmpDownloadedBytes = _stmt.getLong(_columnIndexOfDownloadedBytes)
          val _tmpLocalPath: String?
          if (_stmt.isNull(_columnIndexOfLocalPath)) {
            _tmpLocalPath = null
          } else {
            _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          }
          val _tmpPositionMs: Long
          _tmpPositionMs = _stmt.getLong(_columnIndexOfPositionMs)
          val _tmpPlayed: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPlayed).toInt()
          _tmpPlayed = _tmp_1 != 0
          val _tmpLastPlayedAtMillis: Long
          _tmpLastPlayedAtMillis = _stmt.getLong(_columnIndexOfLastPlayedAtMillis)
          val _tmpChaptersUrl: String?
          if (_stmt.isNull(_columnIndexOfChaptersUrl)) {
            _tmpChaptersUrl = null
          } else {
            _tmpChaptersUrl = _stmt.getText(_columnIndexOfChaptersUrl)
          }
          val _tmpTranscriptUrl: String?
          if (_stmt.isNull(_columnIndexOfTranscriptUrl)) {
            _tmpTranscriptUrl = null
          } else {
            _tmpTranscriptUrl = _stmt.getText(_columnIndexOfTranscriptUrl)
          }
          val _tmpChaptersPath: String?
          if (_stmt.isNull(_columnIndexOfChaptersPath)) {
            _tmpChaptersPath = null
          } else {
            _tmpChaptersPath = _stmt.getText(_columnIndexOfChaptersPath)
          }
          val _tmpTranscriptPath: String?
          if (_stmt.isNull(_columnIndexOfTranscriptPath)) {
            _tmpTranscriptPath = null
          } else {
            _tmpTranscriptPath = _stmt.getText(_columnIndexOfTranscriptPath)
          }
          val _tmpCoverUrl: String?
          if (_stmt.isNull(_columnIndexOfCoverUrl)) {
            _tmpCoverUrl = null
          } else {
            _tmpCoverUrl = _stmt.getText(_columnIndexOfCoverUrl)
          }
          val _tmpFavorite: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfFavorite).toInt()
          _tmpFavorite = _tmp_2 != 0
          val _tmpFavoritedAtMillis: Long
          _tmpFavoritedAtMillis = _stmt.getLong(_columnIndexOfFavoritedAtMillis)
          _result =
              Episode(_tmpGuid,_tmpTitle,_tmpPubDateMillis,_tmpDurationSeconds,_tmpDescription,_tmpEnclosureUrl,_tmpEnclosureLength,_tmpInFeed,_tmpDownloadState,_tmpDownloadedBytes,_tmpLocalPath,_tmpPositionMs,_tmpPlayed,_tmpLastPlayedAtMillis,_tmpChaptersUrl,_tmpTranscriptUrl,_tmpChaptersPath,_tmpTranscriptPath,_tmpCoverUrl,_tmpFavorite,_tmpFavoritedAtMillis)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeMe(): Flow<List<Episode>> {
    val _sql: String =
        "SELECT * FROM episodes WHERE lastPlayedAtMillis > 0 OR favorite = 1"
    return createFlow(__db, false, arrayOf("episodes")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfGuid: Int = getColumnIndexOrThrow(_stmt, "guid")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPubDateMillis: Int = getColumnIndexOrThrow(_stmt, "pubDateMillis")
        val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfEnclosureUrl: Int = getColumnIndexOrThrow(_stmt, "enclosureUrl")
        val _columnIndexOfEnclosureLength: Int = getColumnIndexOrThrow(_stmt, "enclosureLength")
        val _columnIndexOfInFeed: Int = getColumnIndexOrThrow(_stmt, "inFeed")
        val _columnIndexOfDownloadState: Int = getColumnIndexOrThrow(_stmt, "downloadState")
        val _columnIndexOfDownloadedBytes: Int = getColumnIndexOrThrow(_stmt, "downloadedBytes")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfPositionMs: Int = getColumnIndexOrThrow(_stmt, "positionMs")
        val _columnIndexOfPlayed: Int = getColumnIndexOrThrow(_stmt, "played")
        val _columnIndexOfLastPlayedAtMillis: Int = getColumnIndexOrThrow(_stmt, "lastPlayedAtMillis")
        val _columnIndexOfChaptersUrl: Int = getColumnIndexOrThrow(_stmt, "chaptersUrl")
        val _columnIndexOfTranscriptUrl: Int = getColumnIndexOrThrow(_stmt, "transcriptUrl")
        val _columnIndexOfChaptersPath: Int = getColumnIndexOrThrow(_stmt, "chaptersPath")
        val _columnIndexOfTranscriptPath: Int = getColumnIndexOrThrow(_stmt, "transcriptPath")
        val _columnIndexOfCoverUrl: Int = getColumnIndexOrThrow(_stmt, "coverUrl")
        val _columnIndexOfFavorite: Int = getColumnIndexOrThrow(_stmt, "favorite")
        val _columnIndexOfFavoritedAtMillis: Int = getColumnIndexOrThrow(_stmt, "favoritedAtMillis")
        val _result: MutableList<Episode> = mutableListOf()
        while (_stmt.step()) {
          val _item: Episode
          val _tmpGuid: String
          _tmpGuid = _stmt.getText(_columnIndexOfGuid)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPubDateMillis: Long
          _tmpPubDateMillis = _stmt.getLong(_columnIndexOfPubDateMillis)
          val _tmpDurationSeconds: Long
          _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpEnclosureUrl: String
          _tmpEnclosureUrl = _stmt.getText(_columnIndexOfEnclosureUrl)
          val _tmpEnclosureLength: Long
          _tmpEnclosureLength = _stmt.getLong(_columnIndexOfEnclosureLength)
          val _tmpInFeed: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfInFeed).toInt()
          _tmpInFeed = _tmp != 0
          val _tmpDownloadState: DownloadState
          _tmpDownloadState = __DownloadState_stringToEnum(_stmt.getText(_columnIndexOfDownloadState))
          val _tmpDownloadedBytes: Long
          _tmpDownloadedBytes = _stmt.getLong(_columnIndexOfDownloadedBytes)
          val _tmpLocalPath: String?
          if (_stmt.isNull(_columnIndexOfLocalPath)) {
            _tmpLocalPath = null
          } else {
            _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          }
          val _tmpPositionMs: Long
          _tmpPositionMs = _stmt.getLong(_columnIndexOfPositionMs)
          val _tmpPlayed: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPlayed).toInt()
          _tmpPlayed = _tmp_1 != 0
          val _tmpLastPlayedAtMillis: Long
          _tmpLastPlayedAtMillis = _stmt.getLong(_columnIndexOfLastPlayedAtMillis)
          val _tmpChaptersUrl: String?
          if (_stmt.isNull(_columnIndexOfChaptersUrl)) {
            _tmpChaptersUrl = null
          } else {
            _tmpChaptersUrl = _stmt.getText(_columnIndexOfChaptersUrl)
          }
          val _tmpTranscriptUrl: String?
          if (_stmt.isNull(_columnIndexOfTranscriptUrl)) {
            _tmpTranscriptUrl = null
          } else {
            _tmpTranscriptUrl = _stmt.getText(_columnIndexOfTranscriptUrl)
          }
          val _tmpChaptersPath: String?
          if (_stmt.isNull(_columnIndexOfChaptersPath)) {
            _tmpChaptersPath = null
          } else {
            _tmpChaptersPath = _stmt.getText(_columnIndexOfChaptersPath)
          }
          val _tmpTranscriptPath: String?
          if (_stmt.isNull(_columnIndexOfTranscriptPath)) {
            _tmpTranscriptPath = null
          } else {
            _tmpTranscriptPath = _stmt.getText(_columnIndexOfTranscriptPath)
          }
          val _tmpCoverUrl: String?
          if (_stmt.isNull(_columnIndexOfCoverUrl)) {
            _tmpCoverUrl = null
          } else {
            _tmpCoverUrl = _stmt.getText(_columnIndexOfCoverUrl)
          }
          val _tmpFavorite: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfFavorite).toInt()
          _tmpFavorite = _tmp_2 != 0
          val _tmpFavoritedAtMillis: Long
          _tmpFavoritedAtMillis = _stmt.getLong(_columnIndexOfFavoritedAtMillis)
          _item =
              Episode(_tmpGuid,_tmpTitle,_tmpPubDateMillis,_tmpDurationSeconds,_tmpDescription,_tmpEnclosureUrl,_tmpEnclosureLength,_tmpInFeed,_tmpDownloadState,_tmpDownloadedBytes,_tmpLocalPath,_tmpPositionMs,_tmpPlayed,_tmpLastPlayedAtMillis,_tmpChaptersUrl,_tmpTranscriptUrl,_tmpChaptersPath,_tmpTranscriptPath,_tmpCoverUrl,_tmpFavorite,_tmpFavoritedAtMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun delete(guid: String): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM episodes WHERE guid = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, guid)
      _stmt.step()
    }
  }

  public override suspend fun setDownload(
    guid: String,
    state: DownloadState,
    bytes: Long,
    path: String?,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE episodes SET downloadState = ?, downloadedBytes = ?, localPath = ? WHERE guid = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, __DownloadState_enumToString(state))
      _argIndex = 2
      _stmt.bindLong(_argIndex, bytes)
      _argIndex = 3
      if (path == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, path)
      }
      _argIndex = 4
      _stmt.bindText(_argIndex, guid)
      _stmt.step()
    }
  }

  public override suspend fun setPosition(
    guid: String,
    positionMs: Long,
    now: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE episodes SET positionMs = ?, lastPlayedAtMillis = ? WHERE guid = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, positionMs)
      _argIndex = 2
      _stmt.bindLong(_argIndex, now)
      _argIndex = 3
      _stmt.bindText(_argIndex, guid)
      _stmt.step()
    }
  }

  public override suspend fun markPlayed(guid: String, now: Long): Unit = performSuspending(__db,
      false, true) { _connection ->
    val _sql: String = "UPDATE episodes SET played = 1, positionMs = 0, lastPlayedAtMillis = ? WHERE guid = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, now)
      _argIndex = 2
      _stmt.bindText(_argIndex, guid)
      _stmt.step()
    }
  }

  public override suspend fun setSidecars(
    guid: String,
    chaptersPath: String?,
    transcriptPath: String?,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE episodes SET chaptersPath = ?, transcriptPath = ? WHERE guid = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      if (chaptersPath == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, chaptersPath)
      }
      _argIndex = 2
      if (transcriptPath == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, transcriptPath)
      }
      _argIndex = 3
      _stmt.bindText(_argIndex, guid)
      _stmt.step()
    }
  }

  public override suspend fun clearPlayed(guid: String): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "UPDATE episodes SET played = 0 WHERE guid = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, guid)
      _stmt.step()
    }
  }

  public override suspend fun setFavorite(
    guid: String,
    on: Boolean,
    now: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE episodes SET favorite = ?, favoritedAtMillis = ? WHERE guid = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      val _tmp: Int = if (on) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 2
      _stmt.bindLong(_argIndex, now)
      _argIndex = 3
      _stmt.bindText(_argIndex, guid)
      _stmt.step()
    }
  }

  private fun __DownloadState_enumToString(_value: DownloadState): String = when (_value) {
    DownloadState.NONE -> "NONE"
    DownloadState.QUEUED -> "QUEUED"
    DownloadState.DOWNLOADING -> "DOWNLOADING"
    DownloadState.DONE -> "DONE"
    DownloadState.FAILED -> "FAILED"
  }

  private fun __DownloadState_stringToEnum(_value: String): DownloadState = when (_value) {
    "NONE" -> DownloadState.NONE
    "QUEUED" -> DownloadState.QUEUED
    "DOWNLOADING" -> DownloadState.DOWNLOADING
    "DONE" -> DownloadState.DONE
    "FAILED" -> DownloadState.FAILED
    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
