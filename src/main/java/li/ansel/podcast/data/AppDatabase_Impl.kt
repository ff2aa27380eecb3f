/*
 * Defines the on-disk SQLite schema for two episode tables and connects it to Room's open,
 * validation and change-notification steps. When the database opens, Room calls the delegate from
 * createOpenDelegate. A new file gets createAllTables, and an existing one is checked by
 * onValidateSchema after any migration; onOpen then starts the invalidation tracker. The tracker
 * from createInvalidationTracker watches the same two table names that clearAllTables empties, so
 * writes through either DAO reach observers. Both DAOs are built lazily around this database
 * instance and handed out by episodes() and archive().
 */
package li.ansel.podcast.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Built on the first call to episodes() and then reused; Kotlin's default lazy is synchronized,
   * so concurrent callers share one EpisodeDao_Impl bound to this database.
   */
  private val _episodeDao: Lazy<EpisodeDao> = lazy {
    EpisodeDao_Impl(this)
  }

  /**
   * Same lazy single-instance rule as the episode DAO, serving archive().
   */
  private val _archiveDao: Lazy<ArchiveDao> = lazy {
    ArchiveDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Holds schema version 5 and the identity hash; the same hash is written into
    // room_master_table below, and Room compares the stored value with this one on open to catch a
    // schema that changed without a version bump.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(5, "75ecaebb4c87147c33ed2071fdb9f253", "912b353357155fcbdab21d81dae7805d") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Column types, nullability and defaults here must match the TableInfo expectations in
        // onValidateSchema; for example favorite is declared DEFAULT 0 here and expected with
        // default "0" there.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `episodes` (`guid` TEXT NOT NULL, `title` TEXT NOT NULL, `pubDateMillis` INTEGER NOT NULL, `durationSeconds` INTEGER NOT NULL, `description` TEXT NOT NULL, `enclosureUrl` TEXT NOT NULL, `enclosureLength` INTEGER NOT NULL, `inFeed` INTEGER NOT NULL, `downloadState` TEXT NOT NULL, `downloadedBytes` INTEGER NOT NULL, `localPath` TEXT, `positionMs` INTEGER NOT NULL, `played` INTEGER NOT NULL, `lastPlayedAtMillis` INTEGER NOT NULL, `chaptersUrl` TEXT, `transcriptUrl` TEXT, `chaptersPath` TEXT, `transcriptPath` TEXT, `coverUrl` TEXT, `favorite` INTEGER NOT NULL DEFAULT 0, `favoritedAtMillis` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`guid`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `archive_episodes` (`guid` TEXT NOT NULL, `series` TEXT NOT NULL, `title` TEXT NOT NULL, `date` TEXT NOT NULL, `description` TEXT NOT NULL, `coverUrl` TEXT, `durationSeconds` INTEGER NOT NULL, `audioUrl` TEXT NOT NULL, `transcriptUrl` TEXT, `inCatalog` INTEGER NOT NULL, `downloadState` TEXT NOT NULL, `downloadedBytes` INTEGER NOT NULL, `totalBytes` INTEGER NOT NULL, `localPath` TEXT, `positionMs` INTEGER NOT NULL, `played` INTEGER NOT NULL, `lastPlayedAtMillis` INTEGER NOT NULL, `favorite` INTEGER NOT NULL DEFAULT 0, `favoritedAtMillis` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`guid`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // Row id 42 holds the identity hash, and INSERT OR REPLACE keeps that single row even if
        // table creation runs again.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '75ecaebb4c87147c33ed2071fdb9f253')")
      }

      // Drops only the two entity tables; room_master_table is left in place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `episodes`")
        connection.execSQL("DROP TABLE IF EXISTS `archive_episodes`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Runs on every open, after creation or migration, so that observers of episodes and
      // archive_episodes receive change notifications.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Runs on the same connection before any migration step is applied.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Rebuilds the expected shape of each table and compares it with what SQLite reports through
      // read. The first mismatch returns a failed result carrying both descriptions, so
      // archive_episodes is only checked once episodes has passed.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsEpisodes: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Arguments are name, SQL type, not-null, primary-key position and default; guid has
        // position 1 and every other column has 0, so guid alone forms the key.
        _columnsEpisodes.put("guid", TableInfo.Column("guid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpisodes.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpisodes.put("pubDateMillis", TableInfo.Column("pubDateMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpisodes.put("durationSeconds", TableInfo.Column("durationSeconds", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpisodes.put("description", TableInfo.Column("description", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpisodes.put("enclosureUrl", TableInfo.Column("enclosureUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpisodes.put("enclosureLength", TableInfo.Column("enclosureLength", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpisodes.put("inFeed", TableInfo.Column("inFeed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpisodes.put("downloadState", TableInfo.Column("downloadState", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpisodes.put("downloadedBytes", TableInfo.Column("downloadedBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpisodes.put("localPath", TableInfo.Column("localPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpisodes.put("positionMs", TableInfo.Column("positionMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpisodes.put("played", TableInfo.Column("played", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpisodes.put("lastPlayedAtMillis", TableInfo.Column("lastPlayedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpisodes.put("chaptersUrl", TableInfo.Column("chaptersUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpisodes.put("transcriptUrl", TableInfo.Column("transcriptUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpisodes.put("chaptersPath", TableInfo.Column("chaptersPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpisodes.put("transcriptPath", TableInfo.Column("transcriptPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpisodes.put("coverUrl", TableInfo.Column("coverUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The "0" default must match the DDL exactly; a table where favorite had been added
        // without DEFAULT 0 would compare unequal and fail validation.
        _columnsEpisodes.put("favorite", TableInfo.Column("favorite", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsEpisodes.put("favoritedAtMillis", TableInfo.Column("favoritedAtMillis", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysEpisodes: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesEpisodes: MutableSet<TableInfo.Index> = mutableSetOf()
        // Expects 21 columns, no foreign keys and no indices; an extra index on the real table
        // would also make the comparison fail.
        val _infoEpisodes: TableInfo = TableInfo("episodes", _columnsEpisodes, _foreignKeysEpisodes, _indicesEpisodes)
        val _existingEpisodes: TableInfo = read(connection, "episodes")
        // The message names the entity class and prints the expected and found descriptions, so
        // the differing column can be read off directly.
        if (!_infoEpisodes.equals(_existingEpisodes)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |episodes(li.ansel.podcast.data.Episode).
              | Expected:
              |""".trimMargin() + _infoEpisodes + """
              |
              | Found:
              |""".trimMargin() + _existingEpisodes)
        }
        // archive_episodes expects 19 columns. Compared with episodes it adds series, date,
        // audioUrl, inCatalog and totalBytes. It lacks pubDateMillis, inFeed, the two enclosure
        // columns, chaptersUrl, chaptersPath and transcriptPath.
        val _columnsArchiveEpisodes: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsArchiveEpisodes.put("guid", TableInfo.Column("guid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsArchiveEpisodes.put("series", TableInfo.Column("series", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsArchiveEpisodes.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsArchiveEpisodes.put("date", TableInfo.Column("date", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsArchiveEpisodes.put("description", TableInfo.Column("description", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsArchiveEpisodes.put("coverUrl", TableInfo.Column("coverUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsArchiveEpisodes.put("durationSeconds", TableInfo.Column("durationSeconds", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsArchiveEpisodes.put("audioUrl", TableInfo.Column("audioUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsArchiveEpisodes.put("transcriptUrl", TableInfo.Column("transcriptUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsArchiveEpisodes.put("inCatalog", TableInfo.Column("inCatalog", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsArchiveEpisodes.put("downloadState", TableInfo.Column("downloadState", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsArchiveEpisodes.put("downloadedBytes", TableInfo.Column("downloadedBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsArchiveEpisodes.put("totalBytes", TableInfo.Column("totalBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsArchiveEpisodes.put("localPath", TableInfo.Column("localPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsArchiveEpisodes.put("positionMs", TableInfo.Column("positionMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsArchiveEpisodes.put("played", TableInfo.Column("played", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsArchiveEpisodes.put("lastPlayedAtMillis", TableInfo.Column("lastPlayedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsArchiveEpisodes.put("favorite", TableInfo.Column("favorite", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsArchiveEpisodes.put("favoritedAtMillis", TableInfo.Column("favoritedAtMillis", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysArchiveEpisodes: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesArchiveEpisodes: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoArchiveEpisodes: TableInfo = TableInfo("archive_episodes", _columnsArchiveEpisodes, _foreignKeysArchiveEpisodes, _indicesArchiveEpisodes)
        val _existingArchiveEpisodes: TableInfo = read(connection, "archive_episodes")
        if (!_infoArchiveEpisodes.equals(_existingArchiveEpisodes)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |archive_episodes(li.ansel.podcast.data.ArchiveEpisode).
              | Expected:
              |""".trimMargin() + _infoArchiveEpisodes + """
              |
              | Found:
              |""".trimMargin() + _existingArchiveEpisodes)
        }
        // Reached only when both tables match their expected shape.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // No shadow-table or view mappings are registered, so only direct writes to the two named
    // tables produce notifications.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    // These names are what observers subscribe to; a table added to createAllTables must also be
    // added here and in clearAllTables.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "episodes", "archive_episodes")
  }

  public override fun clearAllTables() {
    // Passing false tells Room the schema has no foreign keys, so no foreign-key handling is done
    // around the deletes of these two tables.
    super.performClear(false, "episodes", "archive_episodes")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation needs, letting Room check
   * that those converters were supplied when the database was built.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(EpisodeDao::class, EpisodeDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ArchiveDao::class, ArchiveDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set, so no auto-migration spec instances are required.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list whatever spec map is passed in, so no automatic migrations come from
   * this class.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the shared DAO; the first call constructs it through the lazy field.
   */
  public override fun episodes(): EpisodeDao = _episodeDao.value

  /**
   * Returns the shared ArchiveDao, constructed on the first call like the episode DAO.
   */
  public override fun archive(): ArchiveDao = _archiveDao.value
}
