package li.ansel.podcast.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class ArchiveDao_Impl(
  __db: RoomDatabase,
) : ArchiveDao {
  private val __db: RoomDatabase

  private val __upsertAdapterOfArchiveEpisode: EntityUpsertAdapter<ArchiveEpisode>
  init {
    this.__db = __db
    this.__upsertAdapterOfArchiveEpisode = EntityUpsertAdapter<ArchiveEpisode>(object : EntityInsertAdapter<ArchiveEpisode>() {
      protected override fun createQuery(): String = "INSERT INTO `archive_episodes` (`guid`,`series`,`title`,`date`,`description`,`coverUrl`,`durationSeconds`,`audioUrl`,`transcriptUrl`,`inCatalog`,`downloadState`,`downloadedBytes`,`totalBytes`,`localPath`,`positionMs`,`played`,`lastPlayedAtMillis`,`favorite`,`favoritedAtMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ArchiveEpisode) {
        statement.bindText(1, entity.guid)
        statement.bindText(2, entity.series)
        statement.bindText(3, entity.title)
        statement.bindText(4, entity.date)
        statement.bindText(5, entity.description)
        val _tmpCoverUrl: String? = entity.coverUrl
        if (_tmpCoverUrl == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpCoverUrl)
        }
        statement.bindLong(7, entity.durationSeconds)
        statement.bindText(8, entity.audioUrl)
        val _tmpTranscriptUrl: String? = entity.transcriptUrl
        if (_tmpTranscriptUrl == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpTranscriptUrl)
        }
        val _tmp: Int = if (entity.inCatalog) 1 else 0
        statement.bindLong(10, _tmp.toLong())
        statement.bindText(11, __DownloadState_enumToString(entity.downloadState))
        statement.bindLong(12, entity.downloadedBytes)
        statement.bindLong(13, entity.totalBytes)
        val _tmpLocalPath: String? = entity.localPath
        if (_tmpLocalPath == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpLocalPath)
        }
        statement.bindLong(15, entity.positionMs)
        val _tmp_1: Int = if (entity.played) 1 else 0
        statement.bindLong(16, _tmp_1.toLong())
        statement.bindLong(17, entity.lastPlayedAtMillis)
        val _tmp_2: Int = if (entity.favorite) 1 else 0
        statement.bindLong(18, _tmp_2.toLong())
        statement.bindLong(19, entity.favoritedAtMillis)
      }
    }
    , object : EntityDeleteOrUpdateAdapter<ArchiveEpisode>() {
      protected override fun createQuery(): String = "UPDATE `archive_episodes` SET `guid` = ?,`series` = ?,`title` = ?,`date` = ?,`description` = ?,`coverUrl` = ?,`durationSeconds` = ?,`audioUrl` = ?,`transcriptUrl` = ?,`inCatalog` = ?,`downloadState` = ?,`downloadedBytes` = ?,`totalBytes` = ?,`localPath` = ?,`positionMs` = ?,`played` = ?,`lastPlayedAtMillis` = ?,`favorite` = ?,`favoritedAtMillis` = ? WHERE `guid` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ArchiveEpisode) {
        statement.bindText(1, entity.guid)
        statement.bindText(2, entity.series)
        statement.bindText(3, entity.title)
        statement.bindText(4, entity.date)
        statement.bindText(5, entity.description)
        val _tmpCoverUrl: String? = entity.coverUrl
        if (_tmpCoverUrl == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpCoverUrl)
        }
        statement.bindLong(7, entity.durationSeconds)
        statement.bindText(8, entity.audioUrl)
        val _tmpTranscriptUrl: String? = entity.transcriptUrl
        if (_tmpTranscriptUrl == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpTranscriptUrl)
        }
        val _tmp: Int = if (entity.inCatalog) 1 else 0
        statement.bindLong(10, _tmp.toLong())
        statement.bindText(11, __DownloadState_enumToString(entity.downloadState))
        statement.bindLong(12, entity.downloadedBytes)
        statement.bindLong(13, entity.totalBytes)
        val _tmpLocalPath: String? = entity.localPath
        if (_tmpLocalPath == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpLocalPath)
        }
        statement.bindLong(15, entity.positionMs)
        val _tmp_1: Int = if (entity.played) 1 else 0
        statement.bindLong(16, _tmp_1.toLong())
        statement.bindLong(17, entity.lastPlayedAtMillis)
        val _tmp_2: Int = if (entity.favorite) 1 else 0
        statement.bindLong(18, _tmp_2.toLong())
        statement.bindLong(19, entity.favoritedAtMillis)
        statement.bindText(20, entity.guid)
      }
    }
    )
  }

  public override suspend fun mergeCatalog(items: List<ArchiveEpisode>): Unit = performInTransactionSuspending(__db) {
    super@ArchiveDao_Impl.mergeCatalog(items)
  }

  public override suspend fun upsert(items: List<ArchiveEpisode>) {
    return performSuspending(__db, false, true) { _connection ->
      __upsertAdapterOfArchiveEpisode.upsert(_connection, items)
    }
  }

  public override fun observeVisible(): Flow<List<ArchiveEpisode>> {
    val _sql: String = "SELECT * FROM archive_episodes WHERE inCatalog = 1 OR downloadState = 'DONE' ORDER BY date DESC"
    return createFlow(__db, false, arrayOf("archive_episodes")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfGuid: Int = getColumnIndexOrThrow(_stmt, "guid")
        val _columnIndexOfSeries: Int = getColumnIndexOrThrow(_stmt, "series")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfCoverUrl: Int = getColumnIndexOrThrow(_stmt, "coverUrl")
        val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
        val _columnIndexOfAudioUrl: Int = getColumnIndexOrThrow(_stmt, "audioUrl")
        val _columnIndexOfTranscriptUrl: Int = getColumnIndexOrThrow(_stmt, "transcriptUrl")
        val _columnIndexOfInCatalog: Int = getColumnIndexOrThrow(_stmt, "inCatalog")
        val _columnIndexOfDownloadState: Int = getColumnIndexOrThrow(_stmt, "downloadState")
        val _columnIndexOfDownloadedBytes: Int = getColumnIndexOrThrow(_stmt, "downloadedBytes")
        val _columnIndexOfTotalBytes: Int = getColumnIndexOrThrow(_stmt, "totalBytes")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfPositionMs: Int = getColumnIndexOrThrow(_stmt, "positionMs")
        val _columnIndexOfPlayed: Int = getColumnIndexOrThrow(_stmt, "played")
        val _columnIndexOfLastPlayedAtMillis: Int = getColumnIndexOrThrow(_stmt, "lastPlayedAtMillis")
        val _columnIndexOfFavorite: Int = getColumnIndexOrThrow(_stmt, "favorite")
        val _columnIndexOfFavoritedAtMillis: Int = getColumnIndexOrThrow(_stmt, "favoritedAtMillis")
        val _result: MutableList<ArchiveEpisode> = mutableListOf()
        while (_stmt.step()) {
          val _item: ArchiveEpisode
          val _tmpGuid: String
          _tmpGuid = _stmt.getText(_columnIndexOfGuid)
          val _tmpSeries: String
          _tmpSeries = _stmt.getText(_columnIndexOfSeries)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDate: String
          _tmpDate = _stmt.getText(_columnIndexOfDate)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpCoverUrl: String?
          if (_stmt.isNull(_columnIndexOfCoverUrl)) {
            _tmpCoverUrl = null
          } else {
            _tmpCoverUrl = _stmt.getText(_columnIndexOfCoverUrl)
          }
          val _tmpDurationSeconds: Long
          _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds)
          val _tmpAudioUrl: String
          _tmpAudioUrl = _stmt.getText(_columnIndexOfAudioUrl)
          val _tmpTranscriptUrl: String?
          if (_stmt.isNull(_columnIndexOfTranscriptUrl)) {
            _tmpTranscriptUrl = null
          } else {
            _tmpTranscriptUrl = _stmt.getText(_columnIndexOfTranscriptUrl)
          }
          val _tmpInCatalog: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfInCatalog).toInt()
          _tmpInCatalog = _tmp != 0
          val _tmpDownloadState: DownloadState
          _tmpDownloadState = __DownloadState_stringToEnum(_stmt.getText(_columnIndexOfDownloadState))
          val _tmpDownloadedBytes: Long
          _tmpDownloadedBytes = _stmt.getLong(_columnIndexOfDownloadedBytes)
          val _tmpTotalBytes: Long
          _tmpTotalBytes = _stmt.getLong(_columnIndexOfTotalBytes)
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
          val _tmpFavorite: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfFavorite).toInt()
          _tmpFavorite = _tmp_2 != 0
          val _tmpFavoritedAtMillis: Long
          _tmpFavoritedAtMillis = _stmt.getLong(_columnIndexOfFavoritedAtMillis)
          _item = ArchiveEpisode(_tmpGuid,_tmpSeries,_tmpTitle,_tmpDate,_tmpDescription,_tmpCoverUrl,_tmpDurationSeconds,_tmpAudioUrl,_tmpTranscriptUrl,_tmpInCatalog,_tmpDownloadState,_tmpDownloadedBytes,_tmpTotalBytes,_tmpLocalPath,_tmpPositionMs,_tmpPlayed,_tmpLastPlayedAtMillis,_tmpFavorite,_tmpFavoritedAtMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun all(): List<ArchiveEpisode> {
    val _sql: String = "SELECT * FROM archive_episodes"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfGuid: Int = getColumnIndexOrThrow(_stmt, "guid")
        val _columnIndexOfSeries: Int = getColumnIndexOrThrow(_stmt, "series")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfCoverUrl: Int = getColumnIndexOrThrow(_stmt, "coverUrl")
        val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
        val _columnIndexOfAudioUrl: Int = getColumnIndexOrThrow(_stmt, "audioUrl")
        val _columnIndexOfTranscriptUrl: Int = getColumnIndexOrThrow(_stmt, "transcriptUrl")
        val _columnIndexOfInCatalog: Int = getColumnIndexOrThrow(_stmt, "inCatalog")
        val _columnIndexOfDownloadState: Int = getColumnIndexOrThrow(_stmt, "downloadState")
        val _columnIndexOfDownloadedBytes: Int = getColumnIndexOrThrow(_stmt, "downloadedBytes")
        val _columnIndexOfTotalBytes: Int = getColumnIndexOrThrow(_stmt, "totalBytes")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfPositionMs: Int = getColumnIndexOrThrow(_stmt, "positionMs")
        val _columnIndexOfPlayed: Int = getColumnIndexOrThrow(_stmt, "played")
        val _columnIndexOfLastPlayedAtMillis: Int = getColumnIndexOrThrow(_stmt, "lastPlayedAtMillis")
        val _columnIndexOfFavorite: Int = getColumnIndexOrThrow(_stmt, "favorite")
        val _columnIndexOfFavoritedAtMillis: Int = getColumnIndexOrThrow(_stmt, "favoritedAtMillis")
        val _result: MutableList<ArchiveEpisode> = mutableListOf()
        while (_stmt.step()) {
          val _item: ArchiveEpisode
          val _tmpGuid: String
          _tmpGuid = _stmt.getText(_columnIndexOfGuid)
          val _tmpSeries: String
          _tmpSeries = _stmt.getText(_columnIndexOfSeries)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDate: String
          _tmpDate = _stmt.getText(_columnIndexOfDate)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpCoverUrl: String?
          if (_stmt.isNull(_columnIndexOfCoverUrl)) {
            _tmpCoverUrl = null
          } else {
            _tmpCoverUrl = _stmt.getText(_columnIndexOfCoverUrl)
          }
          val _tmpDurationSeconds: Long
          _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds)
          val _tmpAudioUrl: String
          _tmpAudioUrl = _stmt.getText(_columnIndexOfAudioUrl)
          val _tmpTranscriptUrl: String?
          if (_stmt.isNull(_columnIndexOfTranscriptUrl)) {
            _tmpTranscriptUrl = null
          } else {
            _tmpTranscriptUrl = _stmt.getText(_columnIndexOfTranscriptUrl)
          }
          val _tmpInCatalog: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfInCatalog).toInt()
          _tmpInCatalog = _tmp != 0
          val _tmpDownloadState: DownloadState
          _tmpDownloadState = __DownloadState_stringToEnum(_stmt.getText(_columnIndexOfDownloadState))
          val _tmpDownloadedBytes: Long
          _tmpDownloadedBytes = _stmt.getLong(_columnIndexOfDownloadedBytes)
          val _tmpTotalBytes: Long
          _tmpTotalBytes = _stmt.getLong(_columnIndexOfTotalBytes)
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
          val _tmpFavorite: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfFavorite).toInt()
          _tmpFavorite = _tmp_2 != 0
          val _tmpFavoritedAtMillis: Long
          _tmpFavoritedAtMillis = _stmt.getLong(_columnIndexOfFavoritedAtMillis)
          _item = ArchiveEpisode(_tmpGuid,_tmpSeries,_tmpTitle,_tmpDate,_tmpDescription,_tmpCoverUrl,_tmpDurationSeconds,_tmpAudioUrl,_tmpTranscriptUrl,_tmpInCatalog,_tmpDownloadState,_tmpDownloadedBytes,_tmpTotalBytes,_tmpLocalPath,_tmpPositionMs,_tmpPlayed,_tmpLastPlayedAtMillis,_tmpFavorite,_tmpFavoritedAtMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeAll(): Flow<List<ArchiveEpisode>> {
    val _sql: String = "SELECT * FROM archive_episodes ORDER BY date DESC"
    return createFlow(__db, false, arrayOf("archive_episodes")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfGuid: Int = getColumnIndexOrThrow(_stmt, "guid")
        val _columnIndexOfSeries: Int = getColumnIndexOrThrow(_stmt, "series")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfCoverUrl: Int = getColumnIndexOrThrow(_stmt, "coverUrl")
        val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
        val _columnIndexOfAudioUrl: Int = getColumnIndexOrThrow(_stmt, "audioUrl")
        val _columnIndexOfTranscriptUrl: Int = getColumnIndexOrThrow(_stmt, "transcriptUrl")
        val _columnIndexOfInCatalog: Int = getColumnIndexOrThrow(_stmt, "inCatalog")
        val _columnIndexOfDownloadState: Int = getColumnIndexOrThrow(_stmt, "downloadState")
        val _columnIndexOfDownloadedBytes: Int = getColumnIndexOrThrow(_stmt, "downloadedBytes")
        val _columnIndexOfTotalBytes: Int = getColumnIndexOrThrow(_stmt, "totalBytes")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfPositionMs: Int = getColumnIndexOrThrow(_stmt, "positionMs")
        val _columnIndexOfPlayed: Int = getColumnIndexOrThrow(_stmt, "played")
        val _columnIndexOfLastPlayedAtMillis: Int = getColumnIndexOrThrow(_stmt, "lastPlayedAtMillis")
        val _columnIndexOfFavorite: Int = getColumnIndexOrThrow(_stmt, "favorite")
        val _columnIndexOfFavoritedAtMillis: Int = getColumnIndexOrThrow(_stmt, "favoritedAtMillis")
        val _result: MutableList<ArchiveEpisode> = mutableListOf()
        while (_stmt.step()) {
          val _item: ArchiveEpisode
          val _tmpGuid: String
          _tmpGuid = _stmt.getText(_columnIndexOfGuid)
          val _tmpSeries: String
          _tmpSeries = _stmt.getText(_columnIndexOfSeries)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDate: String
          _tmpDate = _stmt.getText(_columnIndexOfDate)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpCoverUrl: String?
          if (_stmt.isNull(_columnIndexOfCoverUrl)) {
            _tmpCoverUrl = null
          } else {
            _tmpCoverUrl = _stmt.getText(_columnIndexOfCoverUrl)
          }
          val _tmpDurationSeconds: Long
          _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds)
          val _tmpAudioUrl: String
          _tmpAudioUrl = _stmt.getText(_columnIndexOfAudioUrl)
          val _tmpTranscriptUrl: String?
          if (_stmt.isNull(_columnIndexOfTranscriptUrl)) {
            _tmpTranscriptUrl = null
          } else {
            _tmpTranscriptUrl = _stmt.getText(_columnIndexOfTranscriptUrl)
          }
          val _tmpInCatalog: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfInCatalog).toInt()
          _tmpInCatalog = _tmp != 0
          val _tmpDownloadState: DownloadState
          _tmpDownloadState = __DownloadState_stringToEnum(_stmt.getText(_columnIndexOfDownloadState))
          val _tmpDownloadedBytes: Long
          _tmpDownloadedBytes = _stmt.getLong(_columnIndexOfDownloadedBytes)
          val _tmpTotalBytes: Long
          _tmpTotalBytes = _stmt.getLong(_columnIndexOfTotalBytes)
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
          val _tmpFavorite: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfFavorite).toInt()
          _tmpFavorite = _tmp_2 != 0
          val _tmpFavoritedAtMillis: Long
          _tmpFavoritedAtMillis = _stmt.getLong(_columnIndexOfFavoritedAtMillis)
          _item = ArchiveEpisode(_tmpGuid,_tmpSeries,_tmpTitle,_tmpDate,_tmpDescription,_tmpCoverUrl,_tmpDurationSeconds,_tmpAudioUrl,_tmpTranscriptUrl,_tmpInCatalog,_tmpDownloadState,_tmpDownloadedBytes,_tmpTotalBytes,_tmpLocalPath,_tmpPositionMs,_tmpPlayed,_tmpLastPlayedAtMillis,_tmpFavorite,_tmpFavoritedAtMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun `get`(guid: String): ArchiveEpisode? {
    val _sql: String = "SELECT * FROM archive_episodes WHERE guid = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, guid)
        val _columnIndexOfGuid: Int = getColumnIndexOrThrow(_stmt, "guid")
        val _columnIndexOfSeries: Int = getColumnIndexOrThrow(_stmt, "series")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfCoverUrl: Int = getColumnIndexOrThrow(_stmt, "coverUrl")
        val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
        val _columnIndexOfAudioUrl: Int = getColumnIndexOrThrow(_stmt, "audioUrl")
        val _columnIndexOfTranscriptUrl: Int = getColumnIndexOrThrow(_stmt, "transcriptUrl")
        val _columnIndexOfInCatalog: Int = getColumnIndexOrThrow(_stmt, "inCatalog")
        val _columnIndexOfDownloadState: Int = getColumnIndexOrThrow(_stmt, "downloadState")
        val _columnIndexOfDownloadedBytes: Int = getColumnIndexOrThrow(_stmt, "downloadedBytes")
        val _columnIndexOfTotalBytes: Int = getColumnIndexOrThrow(_stmt, "totalBytes")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfPositionMs: Int = getColumnIndexOrThrow(_stmt, "positionMs")
        val _columnIndexOfPlayed: Int = getColumnIndexOrThrow(_stmt, "played")
        val _columnIndexOfLastPlayedAtMillis: Int = getColumnIndexOrThrow(_stmt, "lastPlayedAtMillis")
        val _columnIndexOfFavorite: Int = getColumnIndexOrThrow(_stmt, "favorite")
        val _columnIndexOfFavoritedAtMillis: Int = getColumnIndexOrThrow(_stmt, "favoritedAtMillis")
        val _result: ArchiveEpisode?
        if (_stmt.step()) {
          val _tmpGuid: String
          _tmpGuid = _stmt.getText(_columnIndexOfGuid)
          val _tmpSeries: String
          _tmpSeries = _stmt.getText(_columnIndexOfSeries)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDate: String
          _tmpDate = _stmt.getText(_columnIndexOfDate)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpCoverUrl: String?
          if (_stmt.isNull(_columnIndexOfCoverUrl)) {
            _tmpCoverUrl = null
          } else {
            _tmpCoverUrl = _stmt.getText(_columnIndexOfCoverUrl)
          }
          val _tmpDurationSeconds: Long
          _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds)
          val _tmpAudioUrl: String
          _tmpAudioUrl = _stmt.getText(_columnIndexOfAudioUrl)
          val _tmpTranscriptUrl: String?
          if (_stmt.isNull(_columnIndexOfTranscriptUrl)) {
            _tmpTranscriptUrl = null
          } else {
            _tmpTranscriptUrl = _stmt.getText(_columnIndexOfTranscriptUrl)
          }
          val _tmpInCatalog: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfInCatalog).toInt()
          _tmpInCatalog = _tmp != 0
          val _tmpDownloadState: DownloadState
          _tmpDownloadState = __DownloadState_stringToEnum(_stmt.getText(_columnIndexOfDownloadState))
          val _tmpDownloadedBytes: Long
          _tmpDownloadedBytes = _stmt.getLong(_columnIndexOfDownloadedBytes)
          val _tmpTotalBytes: Long
          _tmpTotalBytes = _stmt.getLong(_columnIndexOfTotalBytes)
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
          val _tmpFavorite: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfFavorite).toInt()
          _tmpFavorite = _tmp_2 != 0
          val _tmpFavoritedAtMillis: Long
          _tmpFavoritedAtMillis = _stmt.getLong(_columnIndexOfFavoritedAtMillis)
          _result = ArchiveEpisode(_tmpGuid,_tmpSeries,_tmpTitle,_tmpDate,_tmpDescription,_tmpCoverUrl,_tmpDurationSeconds,_tmpAudioUrl,_tmpTranscriptUrl,_tmpInCatalog,_tmpDownloadState,_tmpDownloadedBytes,_tmpTotalBytes,_tmpLocalPath,_tmpPositionMs,_tmpPlayed,_tmpLastPlayedAtMillis,_tmpFavorite,_tmpFavoritedAtMillis)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeMe(): Flow<List<ArchiveEpisode>> {
    val _sql: String = "SELECT * FROM archive_episodes WHERE lastPlayedAtMillis > 0 OR favorite = 1"
    return createFlow(__db, false, arrayOf("archive_episodes")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfGuid: Int = getColumnIndexOrThrow(_stmt, "guid")
        val _columnIndexOfSeries: Int = getColumnIndexOrThrow(_stmt, "series")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfCoverUrl: Int = getColumnIndexOrThrow(_stmt, "coverUrl")
        val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
        val _columnIndexOfAudioUrl: Int = getColumnIndexOrThrow(_stmt, "audioUrl")
        val _columnIndexOfTranscriptUrl: Int = getColumnIndexOrThrow(_stmt, "transcriptUrl")
        val _columnIndexOfInCatalog: Int = getColumnIndexOrThrow(_stmt, "inCatalog")
        val _columnIndexOfDownloadState: Int = getColumnIndexOrThrow(_stmt, "downloadState")
        val _columnIndexOfDownloadedBytes: Int = getColumnIndexOrThrow(_stmt, "downloadedBytes")
        val _columnIndexOfTotalBytes: Int = getColumnIndexOrThrow(_stmt, "totalBytes")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfPositionMs: Int = getColumnIndexOrThrow(_stmt, "positionMs")
        val _columnIndexOfPlayed: Int = getColumnIndexOrThrow(_stmt, "played")
        val _columnIndexOfLastPlayedAtMillis: Int = getColumnIndexOrThrow(_stmt, "lastPlayedAtMillis")
        val _columnIndexOfFavorite: Int = getColumnIndexOrThrow(_stmt, "favorite")
        val _columnIndexOfFavoritedAtMillis: Int = getColumnIndexOrThrow(_stmt, "favoritedAtMillis")
        val _result: MutableList<ArchiveEpisode> = mutableListOf()
        while (_stmt.step()) {
          val _item: ArchiveEpisode
          val _tmpGuid: String
          _tmpGuid = _stmt.getText(_columnIndexOfGuid)
          val _tmpSeries: String
          _tmpSeries = _stmt.getText(_columnIndexOfSeries)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDate: String
          _tmpDate = _stmt.getText(_columnIndexOfDate)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpCoverUrl: String?
          if (_stmt.isNull(_columnIndexOfCoverUrl)) {
            _tmpCoverUrl = null
          } else {
            _tmpCoverUrl = _stmt.getText(_columnIndexOfCoverUrl)
          }
          val _tmpDurationSeconds: Long
          _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds)
          val _tmpAudioUrl: String
          _tmpAudioUrl = _stmt.getText(_columnIndexOfAudioUrl)
          val _tmpTranscriptUrl: String?
          if (_stmt.isNull(_columnIndexOfTranscriptUrl)) {
            _tmpTranscriptUrl = null
          } else {
            _tmpTranscriptUrl = _stmt.getText(_columnIndexOfTranscriptUrl)
          }
          val _tmpInCatalog: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfInCatalog).toInt()
          _tmpInCatalog = _tmp != 0
          val _tmpDownloadState: DownloadState
          _tmpDownloadState = __DownloadState_stringToEnum(_stmt.getText(_columnIndexOfDownloadState))
          val _tmpDownloadedBytes: Long
          _tmpDownloadedBytes = _stmt.getLong(_columnIndexOfDownloadedBytes)
          val _tmpTotalBytes: Long
          _tmpTotalBytes = _stmt.getLong(_columnIndexOfTotalBytes)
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
          val _tmpFavorite: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfFavorite).toInt()
          _tmpFavorite = _tmp_2 != 0
          val _tmpFavoritedAtMillis: Long
          _tmpFavoritedAtMillis = _stmt.getLong(_columnIndexOfFavoritedAtMillis)
          _item = ArchiveEpisode(_tmpGuid,_tmpSeries,_tmpTitle,_tmpDate,_tmpDescription,_tmpCoverUrl,_tmpDurationSeconds,_tmpAudioUrl,_tmpTranscriptUrl,_tmpInCatalog,_tmpDownloadState,_tmpDownloadedBytes,_tmpTotalBytes,_tmpLocalPath,_tmpPositionMs,_tmpPlayed,_tmpLastPlayedAtMillis,_tmpFavorite,_tmpFavoritedAtMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun setDownload(
    guid: String,
    state: DownloadState,
    bytes: Long,
    total: Long,
    path: String?,
  ) {
    val _sql: String = "UPDATE archive_episodes SET downloadState = ?, downloadedBytes = ?, totalBytes = ?, localPath = ? WHERE guid = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, __DownloadState_enumToString(state))
        _argIndex = 2
        _stmt.bindLong(_argIndex, bytes)
        _argIndex = 3
        _stmt.bindLong(_argIndex, total)
        _argIndex = 4
        if (path == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, path)
        }
        _argIndex = 5
        _stmt.bindText(_argIndex, guid)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun setPosition(
    guid: String,
    position: Long,
    now: Long,
  ) {
    val _sql: String = "UPDATE archive_episodes SET positionMs = ?, lastPlayedAtMillis = ? WHERE guid = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, position)
        _argIndex = 2
        _stmt.bindLong(_argIndex, now)
        _argIndex = 3
        _stmt.bindText(_argIndex, guid)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun markPlayed(guid: String, now: Long) {
    val _sql: String = "UPDATE archive_episodes SET played = 1, positionMs = 0, lastPlayedAtMillis = ? WHERE guid = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, now)
        _argIndex = 2
        _stmt.bindText(_argIndex, guid)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearPlayed(guid: String) {
    val _sql: String = "UPDATE archive_episodes SET played = 0 WHERE guid = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, guid)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun setFavorite(
    guid: String,
    on: Boolean,
    now: Long,
  ) {
    val _sql: String = "UPDATE archive_episodes SET favorite = ?, favoritedAtMillis = ? WHERE guid = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: Int = if (on) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, now)
        _argIndex = 3
        _stmt.bindText(_argIndex, guid)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  private fun __DownloadState_enumToString(_value: DownloadState): String {
    val _result: String = when (_value) {
      DownloadState.NONE -> "NONE"
      DownloadState.QUEUED -> "QUEUED"
      DownloadState.DOWNLOADING -> "DOWNLOADING"
      DownloadState.DONE -> "DONE"
      DownloadState.FAILED -> "FAILED"
    }
    return _result
  }

  private fun __DownloadState_stringToEnum(_value: String): DownloadState {
    val _result: DownloadState = when (_value) {
      "NONE" -> DownloadState.NONE
      "QUEUED" -> DownloadState.QUEUED
      "DOWNLOADING" -> DownloadState.DOWNLOADING
      "DONE" -> DownloadState.DONE
      "FAILED" -> DownloadState.FAILED
      else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
    }
    return _result
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
