/*
 * Defines the Room database over eleven SQLite tables and exposes one lazily created DAO per area.
 * When a connection opens, Room uses the delegate from createOpenDelegate: it creates the tables
 * on a new file, drops FTS sync triggers before migrations, and checks every table against the
 * expected schema afterwards. onOpen then registers the invalidation tracker, which watches the
 * same eleven tables that clearAllTables empties. The table lists in createAllTables,
 * dropAllTables, onValidateSchema, createInvalidationTracker and clearAllTables must stay in step,
 * or opens fail or observers miss changes.
 */
package com.braretix.coachsante.data.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

/**
 * Silences unchecked-cast warnings and the naming warnings raised by the underscore-prefixed
 * locals used throughout this class.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Each DAO is built on first access and receives this database, so it runs its queries through
   * this instance. Kotlin's default lazy is synchronized, so concurrent first calls still share
   * one DAO instance.
   */
  private val _dayDao: Lazy<DayDao> = lazy {
    DayDao_Impl(this)
  }

  private val _kvDao: Lazy<KvDao> = lazy {
    KvDao_Impl(this)
  }

  private val _pointDao: Lazy<PointDao> = lazy {
    PointDao_Impl(this)
  }

  private val _chatDao: Lazy<ChatDao> = lazy {
    ChatDao_Impl(this)
  }

  /**
   * Conversations and chat rows are linked only by the text column conversationId in chat. No
   * foreign key is declared, so deleting a conversation does not cascade to its messages.
   */
  private val _conversationDao: Lazy<ConversationDao> = lazy {
    ConversationDao_Impl(this)
  }

  private val _journalDao: Lazy<JournalDao> = lazy {
    JournalDao_Impl(this)
  }

  private val _nightDao: Lazy<NightDao> = lazy {
    NightDao_Impl(this)
  }

  private val _strengthDao: Lazy<StrengthDao> = lazy {
    StrengthDao_Impl(this)
  }

  private val _usageDao: Lazy<UsageDao> = lazy {
    UsageDao_Impl(this)
  }

  /**
   * Builds the delegate Room calls while opening a connection. It handles creation of a fresh
   * file, migration hooks and schema validation, and nothing in it runs until a connection is
   * opened.
   */
  override fun createOpenDelegate(): RoomOpenDelegate {
    // The integer is the schema version and the two strings are the identity hashes checked
    // against room_master_table. Changing any table below without raising the version and
    // supplying a migration makes opening an existing file fail.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2, "f877192c99b7443074b326d69d5e3048", "167babb6798d507d79c22640c0fafded") {
      // Runs only for a brand-new database file. IF NOT EXISTS makes a repeated run harmless, and
      // each column list must match onValidateSchema exactly in name, type, nullability, key
      // position and default.
      public override fun createAllTables(connection: SQLiteConnection) {
        // The primary key on date allows at most one metrics row per date string. The payload is
        // stored as JSON text beside the computedAt timestamp.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `day_metrics` (`date` TEXT NOT NULL, `json` TEXT NOT NULL, `computedAt` INTEGER NOT NULL, PRIMARY KEY(`date`))")
        // A plain key-value store where each key owns exactly one JSON text value.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `kv` (`key` TEXT NOT NULL, `json` TEXT NOT NULL, PRIMARY KEY(`key`))")
        // AUTOINCREMENT makes SQLite hand out ids that are never reused, even after rows are
        // deleted. supersededBy is the only nullable column here.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `points` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `kind` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `title` TEXT NOT NULL, `summary` TEXT NOT NULL, `adviceJson` TEXT NOT NULL, `tagsJson` TEXT NOT NULL, `sourceKey` TEXT NOT NULL, `sourceModified` INTEGER NOT NULL, `stale` INTEGER NOT NULL, `supersededBy` INTEGER, `model` TEXT NOT NULL, `inputTokens` INTEGER NOT NULL, `outputTokens` INTEGER NOT NULL, `day` TEXT NOT NULL)")
        // Because of the DEFAULT, a row inserted without conversationId gets 'general'. The
        // default text must match the expected default in validation, including the quotes.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `chat` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `role` TEXT NOT NULL, `text` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `toolNote` TEXT, `conversationId` TEXT NOT NULL DEFAULT 'general')")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `journal_defs` (`id` TEXT NOT NULL, `label` TEXT NOT NULL, `kind` TEXT NOT NULL, `section` TEXT NOT NULL, `unit` TEXT, `hidden` INTEGER NOT NULL, `sortOrder` INTEGER NOT NULL, `pinned` INTEGER NOT NULL, `builtIn` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // The composite key (date, defId) allows one integer value per journal definition per
        // date. A second write for the same pair conflicts with the key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `journal_entries` (`date` TEXT NOT NULL, `defId` TEXT NOT NULL, `value` INTEGER NOT NULL, PRIMARY KEY(`date`, `defId`))")
        // Keyed by date, so each date has at most one night record. estimatedOnsetMs and alarmAtMs
        // may be NULL, while bedtimeMs may not.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `night_log` (`date` TEXT NOT NULL, `bedtimeMs` INTEGER NOT NULL, `estimatedOnsetMs` INTEGER, `alarmAtMs` INTEGER, `mode` TEXT NOT NULL, `epochsJson` TEXT NOT NULL, PRIMARY KEY(`date`))")
        // Sessions use a text id rather than an autoincrement. endedAt is nullable, so a session
        // can be stored before it has ended.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `strength_sessions` (`id` TEXT NOT NULL, `startedAt` INTEGER NOT NULL, `endedAt` INTEGER, `status` TEXT NOT NULL, `json` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `routines` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `json` TEXT NOT NULL, `sortOrder` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // Another AUTOINCREMENT table. All token counts and the cost column are non-null integers,
        // so callers must supply zero rather than NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `usage` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `at` INTEGER NOT NULL, `usage` TEXT NOT NULL, `model` TEXT NOT NULL, `inputTokens` INTEGER NOT NULL, `outputTokens` INTEGER NOT NULL, `cacheReadTokens` INTEGER NOT NULL, `cacheWriteTokens` INTEGER NOT NULL, `costMicroUsd` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `conversations` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `pageKey` TEXT, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // Creates Room's bookkeeping table. It is not in the drop, clear or tracker lists, so
        // clearing data leaves it intact.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // Records this schema's identity hash. The string must equal the first hash passed to the
        // delegate constructor, or the next open sees a mismatch.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f877192c99b7443074b326d69d5e3048')")
      }

      // Removes every entity table, as on a destructive migration path, but keeps
      // room_master_table. A table added to createAllTables but not listed here would survive a
      // destructive reset.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `day_metrics`")
        connection.execSQL("DROP TABLE IF EXISTS `kv`")
        connection.execSQL("DROP TABLE IF EXISTS `points`")
        connection.execSQL("DROP TABLE IF EXISTS `chat`")
        connection.execSQL("DROP TABLE IF EXISTS `journal_defs`")
        connection.execSQL("DROP TABLE IF EXISTS `journal_entries`")
        connection.execSQL("DROP TABLE IF EXISTS `night_log`")
        connection.execSQL("DROP TABLE IF EXISTS `strength_sessions`")
        connection.execSQL("DROP TABLE IF EXISTS `routines`")
        connection.execSQL("DROP TABLE IF EXISTS `usage`")
        connection.execSQL("DROP TABLE IF EXISTS `conversations`")
      }

      // Left empty, so a new database starts with no seeded rows.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Links the invalidation tracker to this connection on every open, so writes to the watched
      // tables can notify observers.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Removes full-text-search sync triggers before migrations run. This schema declares no FTS
      // tables, as the empty shadow-table map below also shows.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // Nothing runs after migrations, so validation sees the schema exactly as the migrations
      // left it.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // For each table it builds an expected TableInfo, reads the live one from the connection and
      // compares them. It returns at the first mismatch with an Expected/Found message, so only
      // one broken table is reported per open, in creation order. Only when all eleven match does
      // it return a valid result.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsDayMetrics: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The arguments are column name, SQL type, not-null flag, primary key position (1-based, 0
        // when the column is not in the key), default value and origin. For example, date is
        // not-null and first in the key, while json is not-null and not part of the key.
        _columnsDayMetrics.put("date", TableInfo.Column("date", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDayMetrics.put("json", TableInfo.Column("json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDayMetrics.put("computedAt", TableInfo.Column("computedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Both sets are empty: this table expects no foreign keys or indices. Adding either to the
        // entity means updating these sets and the CREATE statement together.
        val _foreignKeysDayMetrics: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDayMetrics: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoDayMetrics: TableInfo = TableInfo("day_metrics", _columnsDayMetrics, _foreignKeysDayMetrics, _indicesDayMetrics)
        // Reads the table's actual columns, keys and indices from the open database. The result is
        // compared, not trusted, against the expectation built above.
        val _existingDayMetrics: TableInfo = read(connection, "day_metrics")
        // On a mismatch the open is rejected with a readable diff, rather than running queries
        // against a wrongly shaped table.
        if (!_infoDayMetrics.equals(_existingDayMetrics)) {
          // trimMargin strips everything up to and including each leading '|', so the message
          // prints the table and entity, then the expected and found descriptions on separate
          // lines.
          return RoomOpenDelegate.ValidationResult(false, """
              |day_metrics(com.braretix.coachsante.data.db.DayMetricsEntity).
              | Expected:
              |${_infoDayMetrics}
              | Found:
              |${_existingDayMetrics}
              """.trimMargin())
        }
        // The kv expectation mirrors its CREATE statement: key is the sole primary key and json is
        // a non-null text column.
        val _columnsKv: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsKv.put("key", TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsKv.put("json", TableInfo.Column("json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysKv: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesKv: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoKv: TableInfo = TableInfo("kv", _columnsKv, _foreignKeysKv, _indicesKv)
        val _existingKv: TableInfo = read(connection, "kv")
        if (!_infoKv.equals(_existingKv)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |kv(com.braretix.coachsante.data.db.KvEntity).
              | Expected:
              |${_infoKv}
              | Found:
              |${_existingKv}
              """.trimMargin())
        }
        // Points has fifteen columns. Only id is in the key, and only supersededBy allows NULL,
        // matching the CREATE statement field by field.
        val _columnsPoints: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPoints.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPoints.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPoints.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPoints.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPoints.put("summary", TableInfo.Column("summary", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPoints.put("adviceJson", TableInfo.Column("adviceJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPoints.put("tagsJson", TableInfo.Column("tagsJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPoints.put("sourceKey", TableInfo.Column("sourceKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPoints.put("sourceModified", TableInfo.Column("sourceModified", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPoints.put("stale", TableInfo.Column("stale", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The false not-null flag matches the missing NOT NULL in the CREATE statement. Making it
        // non-null in one place but not the other fails validation.
        _columnsPoints.put("supersededBy", TableInfo.Column("supersededBy", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPoints.put("model", TableInfo.Column("model", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPoints.put("inputTokens", TableInfo.Column("inputTokens", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPoints.put("outputTokens", TableInfo.Column("outputTokens", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPoints.put("day", TableInfo.Column("day", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPoints: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPoints: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPoints: TableInfo = TableInfo("points", _columnsPoints, _foreignKeysPoints, _indicesPoints)
        val _existingPoints: TableInfo = read(connection, "points")
        if (!_infoPoints.equals(_existingPoints)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |points(com.braretix.coachsante.data.db.PointEntity).
              | Expected:
              |${_infoPoints}
              | Found:
              |${_existingPoints}
              """.trimMargin())
        }
        // Chat is the only table with a column default, so its expectation carries one extra
        // detail that must track the schema exactly.
        val _columnsChat: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsChat.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChat.put("role", TableInfo.Column("role", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChat.put("text", TableInfo.Column("text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChat.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChat.put("toolNote", TableInfo.Column("toolNote", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The default is held as SQL literal text with its quotes, matching DEFAULT 'general' in
        // createAllTables. A file created with a different default fails here.
        _columnsChat.put("conversationId", TableInfo.Column("conversationId", "TEXT", true, 0, "'general'", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysChat: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesChat: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoChat: TableInfo = TableInfo("chat", _columnsChat, _foreignKeysChat, _indicesChat)
        val _existingChat: TableInfo = read(connection, "chat")
        if (!_infoChat.equals(_existingChat)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |chat(com.braretix.coachsante.data.db.ChatMessageEntity).
              | Expected:
              |${_infoChat}
              | Found:
              |${_existingChat}
              """.trimMargin())
        }
        // Journal definitions use a text id as the sole key. unit is the only nullable column, and
        // the flag-like fields are non-null integers.
        val _columnsJournalDefs: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsJournalDefs.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsJournalDefs.put("label", TableInfo.Column("label", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsJournalDefs.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsJournalDefs.put("section", TableInfo.Column("section", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsJournalDefs.put("unit", TableInfo.Column("unit", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsJournalDefs.put("hidden", TableInfo.Column("hidden", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsJournalDefs.put("sortOrder", TableInfo.Column("sortOrder", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsJournalDefs.put("pinned", TableInfo.Column("pinned", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsJournalDefs.put("builtIn", TableInfo.Column("builtIn", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysJournalDefs: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesJournalDefs: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoJournalDefs: TableInfo = TableInfo("journal_defs", _columnsJournalDefs, _foreignKeysJournalDefs, _indicesJournalDefs)
        val _existingJournalDefs: TableInfo = read(connection, "journal_defs")
        if (!_infoJournalDefs.equals(_existingJournalDefs)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |journal_defs(com.braretix.coachsante.data.db.JournalDefEntity).
              | Expected:
              |${_infoJournalDefs}
              | Found:
              |${_existingJournalDefs}
              """.trimMargin())
        }
        val _columnsJournalEntries: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Key positions 1 and 2 must follow the order in PRIMARY KEY(date, defId). Swapping them
        // here without swapping the CREATE statement makes validation fail.
        _columnsJournalEntries.put("date", TableInfo.Column("date", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsJournalEntries.put("defId", TableInfo.Column("defId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsJournalEntries.put("value", TableInfo.Column("value", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysJournalEntries: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesJournalEntries: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoJournalEntries: TableInfo = TableInfo("journal_entries", _columnsJournalEntries, _foreignKeysJournalEntries, _indicesJournalEntries)
        val _existingJournalEntries: TableInfo = read(connection, "journal_entries")
        if (!_infoJournalEntries.equals(_existingJournalEntries)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |journal_entries(com.braretix.coachsante.data.db.JournalEntryEntity).
              | Expected:
              |${_infoJournalEntries}
              | Found:
              |${_existingJournalEntries}
              """.trimMargin())
        }
        // night_log expects date as its only key and exactly two nullable timestamp columns, as
        // created.
        val _columnsNightLog: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsNightLog.put("date", TableInfo.Column("date", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNightLog.put("bedtimeMs", TableInfo.Column("bedtimeMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Nullable in both places, so a night can be stored before an onset estimate exists.
        _columnsNightLog.put("estimatedOnsetMs", TableInfo.Column("estimatedOnsetMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNightLog.put("alarmAtMs", TableInfo.Column("alarmAtMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNightLog.put("mode", TableInfo.Column("mode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNightLog.put("epochsJson", TableInfo.Column("epochsJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysNightLog: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesNightLog: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoNightLog: TableInfo = TableInfo("night_log", _columnsNightLog, _foreignKeysNightLog, _indicesNightLog)
        val _existingNightLog: TableInfo = read(connection, "night_log")
        if (!_infoNightLog.equals(_existingNightLog)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |night_log(com.braretix.coachsante.data.db.NightLogEntity).
              | Expected:
              |${_infoNightLog}
              | Found:
              |${_existingNightLog}
              """.trimMargin())
        }
        // strength_sessions expects a text key and a nullable endedAt, matching its CREATE
        // statement.
        val _columnsStrengthSessions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsStrengthSessions.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStrengthSessions.put("startedAt", TableInfo.Column("startedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStrengthSessions.put("endedAt", TableInfo.Column("endedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStrengthSessions.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStrengthSessions.put("json", TableInfo.Column("json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysStrengthSessions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesStrengthSessions: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoStrengthSessions: TableInfo = TableInfo("strength_sessions", _columnsStrengthSessions, _foreignKeysStrengthSessions, _indicesStrengthSessions)
        val _existingStrengthSessions: TableInfo = read(connection, "strength_sessions")
        if (!_infoStrengthSessions.equals(_existingStrengthSessions)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |strength_sessions(com.braretix.coachsante.data.db.StrengthSessionEntity).
              | Expected:
              |${_infoStrengthSessions}
              | Found:
              |${_existingStrengthSessions}
              """.trimMargin())
        }
        // routines has no nullable columns, so every row needs a name, JSON payload and sortOrder.
        val _columnsRoutines: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRoutines.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRoutines.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRoutines.put("json", TableInfo.Column("json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRoutines.put("sortOrder", TableInfo.Column("sortOrder", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRoutines: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRoutines: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRoutines: TableInfo = TableInfo("routines", _columnsRoutines, _foreignKeysRoutines, _indicesRoutines)
        val _existingRoutines: TableInfo = read(connection, "routines")
        if (!_infoRoutines.equals(_existingRoutines)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |routines(com.braretix.coachsante.data.db.RoutineEntity).
              | Expected:
              |${_infoRoutines}
              | Found:
              |${_existingRoutines}
              """.trimMargin())
        }
        // usage expects an integer autoincrement key followed by eight non-null columns.
        val _columnsUsage: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsUsage.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsage.put("at", TableInfo.Column("at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsage.put("usage", TableInfo.Column("usage", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsage.put("model", TableInfo.Column("model", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsage.put("inputTokens", TableInfo.Column("inputTokens", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsage.put("outputTokens", TableInfo.Column("outputTokens", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsage.put("cacheReadTokens", TableInfo.Column("cacheReadTokens", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsage.put("cacheWriteTokens", TableInfo.Column("cacheWriteTokens", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsage.put("costMicroUsd", TableInfo.Column("costMicroUsd", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysUsage: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesUsage: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoUsage: TableInfo = TableInfo("usage", _columnsUsage, _foreignKeysUsage, _indicesUsage)
        val _existingUsage: TableInfo = read(connection, "usage")
        if (!_infoUsage.equals(_existingUsage)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |usage(com.braretix.coachsante.data.db.UsageEntity).
              | Expected:
              |${_infoUsage}
              | Found:
              |${_existingUsage}
              """.trimMargin())
        }
        // conversations is checked last. pageKey is its only nullable column.
        val _columnsConversations: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsConversations.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("pageKey", TableInfo.Column("pageKey", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysConversations: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesConversations: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoConversations: TableInfo = TableInfo("conversations", _columnsConversations, _foreignKeysConversations, _indicesConversations)
        val _existingConversations: TableInfo = read(connection, "conversations")
        if (!_infoConversations.equals(_existingConversations)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |conversations(com.braretix.coachsante.data.db.ConversationEntity).
              | Expected:
              |${_infoConversations}
              | Found:
              |${_existingConversations}
              """.trimMargin())
        }
        // Reached only when all eleven tables matched their expectations.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Passes an empty shadow-table map and an empty view map, since this schema has no FTS tables or
   * views. Only the eleven named tables are watched, so a table left out here would never notify
   * observers of its changes.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // The order of names here carries no meaning beyond listing every entity table once.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "day_metrics", "kv", "points", "chat", "journal_defs", "journal_entries", "night_log", "strength_sessions", "routines", "usage", "conversations")
  }

  /**
   * Deletes all rows from the eleven tables but keeps the tables and room_master_table. The false
   * flag means no foreign-key handling is needed, which fits a schema that declares none.
   */
  public override fun clearAllTables(): Unit {
    super.performClear(false, "day_metrics", "kv", "points", "chat", "journal_defs", "journal_entries", "night_log", "strength_sessions", "routines", "usage", "conversations")
  }

  /**
   * Maps each DAO interface to the type converters its implementation needs, so Room can check
   * that they were supplied when the database was built. PointDao_Impl exposes its list as a
   * property, while the others use a getter function.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(DayDao::class, DayDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(KvDao::class, KvDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PointDao::class, PointDao_Impl.requiredConverters)
    _typeConvertersMap.put(ChatDao::class, ChatDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ConversationDao::class, ConversationDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(JournalDao::class, JournalDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(NightDao::class, NightDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(StrengthDao::class, StrengthDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(UsageDao::class, UsageDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are declared, so the set is always empty.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list, so this class contributes no automatic migrations between schema
   * versions.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each accessor below returns the single lazily built DAO for this database, creating it on the
   * first call.
   */
  public override fun days(): DayDao = _dayDao.value

  public override fun kv(): KvDao = _kvDao.value

  public override fun points(): PointDao = _pointDao.value

  public override fun chat(): ChatDao = _chatDao.value

  public override fun conversations(): ConversationDao = _conversationDao.value

  public override fun journal(): JournalDao = _journalDao.value

  public override fun nights(): NightDao = _nightDao.value

  public override fun strength(): StrengthDao = _strengthDao.value

  public override fun usage(): UsageDao = _usageDao.value
}
