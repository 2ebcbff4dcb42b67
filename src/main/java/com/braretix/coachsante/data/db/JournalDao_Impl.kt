/*
 * Stores and reads journal definitions and per-date journal entries in a Room database,
 * implementing JournalDao. Writes go through two upsert adapters built once in init; each pairs an
 * INSERT with an UPDATE keyed on the row's identity. Reads prepare a statement on a connection
 * from performSuspending or createFlow, step through the rows mapping columns to entities, and
 * close the statement in a finally block. The Flow variants re-run the same query whenever their
 * named table changes, while the suspend variants run it once.
 */
package com.braretix.coachsante.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
public class JournalDao_Impl(
  __db: RoomDatabase,
) : JournalDao {
  /**
   * Shared by every method here; each call borrows a connection from it instead of keeping one.
   */
  private val db: RoomDatabase

  /**
   * Tries the INSERT first and, when it fails on a uniqueness conflict, runs the UPDATE for the
   * same entity, so saving an existing id overwrites that row.
   */
  private val __upsertAdapterOfJournalDefEntity: EntityUpsertAdapter<JournalDefEntity>

  private val __upsertAdapterOfJournalEntryEntity: EntityUpsertAdapter<JournalEntryEntity>

  init {
    this.db = __db
    this.__upsertAdapterOfJournalDefEntity = EntityUpsertAdapter<JournalDefEntity>(object :
        EntityInsertAdapter<JournalDefEntity>() {
      // Placeholder positions 1 to 9 follow this column list, so bind() must bind in exactly this
      // order.
      protected override fun createQuery(): String = "INSERT INTO `journal_defs` (`id`,`label`,`kind`,`section`,`unit`,`hidden`,`sortOrder`,`pinned`,`builtIn`) VALUES (?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: JournalDefEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.label)
        statement.bindText(3, entity.kind)
        statement.bindText(4, entity.section)
        // A null unit is written as SQL NULL rather than as text, and the read side maps NULL back
        // to null.
        val _tmpUnit: String? = entity.unit
        if (_tmpUnit == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpUnit)
        }
        // Booleans are stored as integers 0 or 1; the read side treats any nonzero value as true.
        val _tmp: Int = if (entity.hidden) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        statement.bindLong(7, entity.sortOrder.toLong())
        val _tmp_1: Int = if (entity.pinned) 1 else 0
        statement.bindLong(8, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.builtIn) 1 else 0
        statement.bindLong(9, _tmp_2.toLong())
      }
    }, object : EntityDeleteOrUpdateAdapter<JournalDefEntity>() {
      // Sets id to the same value it is matched on, so the primary key never changes through this
      // update.
      protected override fun createQuery(): String = "UPDATE `journal_defs` SET `id` = ?,`label` = ?,`kind` = ?,`section` = ?,`unit` = ?,`hidden` = ?,`sortOrder` = ?,`pinned` = ?,`builtIn` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: JournalDefEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.label)
        statement.bindText(3, entity.kind)
        statement.bindText(4, entity.section)
        val _tmpUnit: String? = entity.unit
        if (_tmpUnit == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpUnit)
        }
        val _tmp: Int = if (entity.hidden) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        statement.bindLong(7, entity.sortOrder.toLong())
        val _tmp_1: Int = if (entity.pinned) 1 else 0
        statement.bindLong(8, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.builtIn) 1 else 0
        statement.bindLong(9, _tmp_2.toLong())
        // The tenth placeholder feeds the WHERE clause, which is why id is bound twice.
        statement.bindText(10, entity.id)
      }
    })
    // The UPDATE matches on date and defId together, so one entry per definition per date is the
    // row identity being overwritten.
    this.__upsertAdapterOfJournalEntryEntity = EntityUpsertAdapter<JournalEntryEntity>(object :
        EntityInsertAdapter<JournalEntryEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `journal_entries` (`date`,`defId`,`value`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: JournalEntryEntity) {
        statement.bindText(1, entity.date)
        statement.bindText(2, entity.defId)
        // The Int value is widened to Long because SQLite integers are bound as 64-bit.
        statement.bindLong(3, entity.value.toLong())
      }
    }, object : EntityDeleteOrUpdateAdapter<JournalEntryEntity>() {
      protected override fun createQuery(): String = "UPDATE `journal_entries` SET `date` = ?,`defId` = ?,`value` = ? WHERE `date` = ? AND `defId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: JournalEntryEntity) {
        statement.bindText(1, entity.date)
        statement.bindText(2, entity.defId)
        statement.bindLong(3, entity.value.toLong())
        statement.bindText(4, entity.date)
        statement.bindText(5, entity.defId)
      }
    })
  }

  /**
   * Runs as a write transaction, so the whole list is applied together and an exception part-way
   * rolls the batch back.
   */
  public override suspend fun upsertDefs(d: List<JournalDefEntity>) {
    return performSuspending(db, false, true) { _connection ->
      __upsertAdapterOfJournalDefEntity.upsert(_connection, d)
    }
  }

  /**
   * Single-entry form of the entry upsert; a second save for the same date and defId replaces the
   * value.
   */
  public override suspend fun upsertEntry(e: JournalEntryEntity) {
    return performSuspending(db, false, true) { _connection ->
      __upsertAdapterOfJournalEntryEntity.upsert(_connection, e)
    }
  }

  /**
   * Same per-row upsert as upsertEntry, but the whole list shares one transaction.
   */
  public override suspend fun upsertEntries(e: List<JournalEntryEntity>) {
    return performSuspending(db, false, true) { _connection ->
      __upsertAdapterOfJournalEntryEntity.upsert(_connection, e)
    }
  }

  /**
   * Returns, for each definition, the smallest date among its entries whose value is nonzero. With
   * rows (d1, "a", 0), (d2, "a", 3), (d3, "a", 1) and d1 < d2 < d3, the result is ("a", d2),
   * because the zero row is filtered out. Definitions with only zero values are absent.
   */
  public override suspend fun firstAnswers(): List<JournalFirstAnswer> {
    // MIN compares the date column as text, so "first" means the lexically smallest string.
    val _sql: String = "SELECT defId, MIN(date) AS date FROM journal_entries WHERE value != 0 GROUP BY defId"
    // Read-only and outside a transaction, as a single SELECT needs no atomic grouping.
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are fixed at 0 and 1 because the SELECT names its two columns explicitly in this
        // order.
        val _columnIndexOfDefId: Int = 0
        val _columnIndexOfDate: Int = 1
        val _result: MutableList<JournalFirstAnswer> = mutableListOf()
        // step() returns false once the rows are exhausted, so an empty table yields an empty
        // list.
        while (_stmt.step()) {
          val _item: JournalFirstAnswer
          val _tmpDefId: String
          _tmpDefId = _stmt.getText(_columnIndexOfDefId)
          val _tmpDate: String
          _tmpDate = _stmt.getText(_columnIndexOfDate)
          _item = JournalFirstAnswer(_tmpDefId,_tmpDate)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even if reading a row throws.
        _stmt.close()
      }
    }
  }

  /**
   * The returned Flow re-runs this query whenever journal_defs is modified and emits the full list
   * each time, ordered by sortOrder; rows with equal sortOrder come back in no guaranteed order.
   */
  public override fun observeDefs(): Flow<List<JournalDefEntity>> {
    val _sql: String = "SELECT * FROM journal_defs ORDER BY sortOrder"
    return createFlow(db, false, arrayOf("journal_defs")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // With SELECT *, column positions are looked up by name, and a missing column throws
        // rather than reading the wrong field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfSection: Int = getColumnIndexOrThrow(_stmt, "section")
        val _columnIndexOfUnit: Int = getColumnIndexOrThrow(_stmt, "unit")
        val _columnIndexOfHidden: Int = getColumnIndexOrThrow(_stmt, "hidden")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _columnIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
        val _columnIndexOfBuiltIn: Int = getColumnIndexOrThrow(_stmt, "builtIn")
        val _result: MutableList<JournalDefEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: JournalDefEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpLabel: String
          _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpSection: String
          _tmpSection = _stmt.getText(_columnIndexOfSection)
          val _tmpUnit: String?
          if (_stmt.isNull(_columnIndexOfUnit)) {
            _tmpUnit = null
          } else {
            _tmpUnit = _stmt.getText(_columnIndexOfUnit)
          }
          val _tmpHidden: Boolean
          val _tmp: Int
          // The stored integer is narrowed to Int and then compared with zero, so any nonzero
          // value reads as hidden.
          _tmp = _stmt.getLong(_columnIndexOfHidden).toInt()
          _tmpHidden = _tmp != 0
          val _tmpSortOrder: Int
          // sortOrder is read as Long and narrowed to the entity's Int field.
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          val _tmpPinned: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPinned).toInt()
          _tmpPinned = _tmp_1 != 0
          val _tmpBuiltIn: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfBuiltIn).toInt()
          _tmpBuiltIn = _tmp_2 != 0
          // Arguments follow the constructor's positional order, so a reordered entity constructor
          // would require this call to change too.
          _item = JournalDefEntity(_tmpId,_tmpLabel,_tmpKind,_tmpSection,_tmpUnit,_tmpHidden,_tmpSortOrder,_tmpPinned,_tmpBuiltIn)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot counterpart of observeDefs, with the same query and the same row mapping.
   */
  public override suspend fun defs(): List<JournalDefEntity> {
    val _sql: String = "SELECT * FROM journal_defs ORDER BY sortOrder"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfSection: Int = getColumnIndexOrThrow(_stmt, "section")
        val _columnIndexOfUnit: Int = getColumnIndexOrThrow(_stmt, "unit")
        val _columnIndexOfHidden: Int = getColumnIndexOrThrow(_stmt, "hidden")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _columnIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
        val _columnIndexOfBuiltIn: Int = getColumnIndexOrThrow(_stmt, "builtIn")
        val _result: MutableList<JournalDefEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: JournalDefEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpLabel: String
          _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpSection: String
          _tmpSection = _stmt.getText(_columnIndexOfSection)
          val _tmpUnit: String?
          if (_stmt.isNull(_columnIndexOfUnit)) {
            _tmpUnit = null
          } else {
            _tmpUnit = _stmt.getText(_columnIndexOfUnit)
          }
          val _tmpHidden: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfHidden).toInt()
          _tmpHidden = _tmp != 0
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          val _tmpPinned: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPinned).toInt()
          _tmpPinned = _tmp_1 != 0
          val _tmpBuiltIn: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfBuiltIn).toInt()
          _tmpBuiltIn = _tmp_2 != 0
          _item = JournalDefEntity(_tmpId,_tmpLabel,_tmpKind,_tmpSection,_tmpUnit,_tmpHidden,_tmpSortOrder,_tmpPinned,_tmpBuiltIn)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits every entry whose date is greater than or equal to from, again compared as text, and
   * re-queries whenever journal_entries changes. There is no ORDER BY, so callers cannot rely on
   * row order.
   */
  public override fun observeEntries(from: String): Flow<List<JournalEntryEntity>> {
    val _sql: String = "SELECT * FROM journal_entries WHERE date >= ?"
    return createFlow(db, false, arrayOf("journal_entries")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // SQLite placeholders are 1-based, so from fills the single ? at index 1.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, from)
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfDefId: Int = getColumnIndexOrThrow(_stmt, "defId")
        val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
        val _result: MutableList<JournalEntryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: JournalEntryEntity
          val _tmpDate: String
          _tmpDate = _stmt.getText(_columnIndexOfDate)
          val _tmpDefId: String
          _tmpDefId = _stmt.getText(_columnIndexOfDefId)
          val _tmpValue: Int
          // The stored value is read as Long and narrowed back to the Int it was written from.
          _tmpValue = _stmt.getLong(_columnIndexOfValue).toInt()
          _item = JournalEntryEntity(_tmpDate,_tmpDefId,_tmpValue)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot counterpart of observeEntries with the same filter and mapping.
   */
  public override suspend fun entries(from: String): List<JournalEntryEntity> {
    val _sql: String = "SELECT * FROM journal_entries WHERE date >= ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, from)
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfDefId: Int = getColumnIndexOrThrow(_stmt, "defId")
        val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
        val _result: MutableList<JournalEntryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: JournalEntryEntity
          val _tmpDate: String
          _tmpDate = _stmt.getText(_columnIndexOfDate)
          val _tmpDefId: String
          _tmpDefId = _stmt.getText(_columnIndexOfDefId)
          val _tmpValue: Int
          _tmpValue = _stmt.getLong(_columnIndexOfValue).toInt()
          _item = JournalEntryEntity(_tmpDate,_tmpDefId,_tmpValue)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Only rows with builtIn = 0 are deleted, so a built-in definition stays even when its id
   * matches. An unknown id deletes nothing and raises no error. This statement touches
   * journal_defs only.
   */
  public override suspend fun deleteDef(id: String) {
    val _sql: String = "DELETE FROM journal_defs WHERE id = ? AND builtIn = 0"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // A single step executes the DELETE; the number of affected rows is not read, so callers
        // cannot tell whether anything was removed.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * No type converters are needed because every column maps directly to a String, Int or Boolean
   * field.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
