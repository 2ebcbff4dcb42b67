package com.braretix.coachsante.data.db

import androidx.room.EntityInsertAdapter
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
public class StrengthDao_Impl(
  __db: RoomDatabase,
) : StrengthDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfStrengthSessionEntity: EntityInsertAdapter<StrengthSessionEntity>

  private val __insertAdapterOfRoutineEntity: EntityInsertAdapter<RoutineEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfStrengthSessionEntity = object : EntityInsertAdapter<StrengthSessionEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `strength_sessions` (`id`,`startedAt`,`endedAt`,`status`,`json`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: StrengthSessionEntity) {
        statement.bindText(1, entity.id)
        statement.bindLong(2, entity.startedAt)
        val _tmpEndedAt: Long? = entity.endedAt
        if (_tmpEndedAt == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpEndedAt)
        }
        statement.bindText(4, entity.status)
        statement.bindText(5, entity.json)
      }
    }
    this.__insertAdapterOfRoutineEntity = object : EntityInsertAdapter<RoutineEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `routines` (`id`,`name`,`json`,`sortOrder`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: RoutineEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.json)
        statement.bindLong(4, entity.sortOrder.toLong())
      }
    }
  }

  public override suspend fun upsert(e: StrengthSessionEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfStrengthSessionEntity.insert(_connection, e)
  }

  public override suspend fun `get`(id: String): StrengthSessionEntity? =
      __sessions("SELECT * FROM strength_sessions WHERE id = ?") { _stmt ->
    _stmt.bindText(1, id)
  }.firstOrNull()

  public override suspend fun active(): StrengthSessionEntity? =
      __sessions("SELECT * FROM strength_sessions WHERE status = 'active' LIMIT 1") { }.firstOrNull()

  public override fun observeSessions(): Flow<List<StrengthSessionEntity>> {
    val _sql: String = "SELECT * FROM strength_sessions ORDER BY startedAt DESC"
    return createFlow(__db, false, arrayOf("strength_sessions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __readSessions(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun sessions(): List<StrengthSessionEntity> =
      __sessions("SELECT * FROM strength_sessions ORDER BY startedAt DESC") { }

  public override suspend fun delete(id: String): Unit =
      __write("DELETE FROM strength_sessions WHERE id = ?") { _stmt ->
    _stmt.bindText(1, id)
  }

  public override suspend fun upsertRoutine(r: RoutineEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfRoutineEntity.insert(_connection, r)
  }

  public override fun observeRoutines(): Flow<List<RoutineEntity>> {
    val _sql: String = "SELECT * FROM routines ORDER BY sortOrder, name"
    return createFlow(__db, false, arrayOf("routines")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __readRoutines(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun routines(): List<RoutineEntity> {
    val _sql: String = "SELECT * FROM routines ORDER BY sortOrder, name"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __readRoutines(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteRoutine(id: String): Unit =
      __write("DELETE FROM routines WHERE id = ?") { _stmt ->
    _stmt.bindText(1, id)
  }

  private suspend fun __sessions(_sql: String, bind: (SQLiteStatement) -> Unit): List<StrengthSessionEntity> =
      performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      bind(_stmt)
      __readSessions(_stmt)
    } finally {
      _stmt.close()
    }
  }

  private suspend fun __write(_sql: String, bind: (SQLiteStatement) -> Unit): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      bind(_stmt)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  private fun __readSessions(_stmt: SQLiteStatement): List<StrengthSessionEntity> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
    val _columnIndexOfEndedAt: Int = getColumnIndexOrThrow(_stmt, "endedAt")
    val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
    val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
    val _result: MutableList<StrengthSessionEntity> = mutableListOf()
    while (_stmt.step()) {
      val _tmpEndedAt: Long?
      if (_stmt.isNull(_columnIndexOfEndedAt)) {
        _tmpEndedAt = null
      } else {
        _tmpEndedAt = _stmt.getLong(_columnIndexOfEndedAt)
      }
      _result.add(StrengthSessionEntity(_stmt.getText(_columnIndexOfId), _stmt.getLong(_columnIndexOfStartedAt),
          _tmpEndedAt, _stmt.getText(_columnIndexOfStatus), _stmt.getText(_columnIndexOfJson)))
    }
    return _result
  }

  private fun __readRoutines(_stmt: SQLiteStatement): List<RoutineEntity> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
    val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
    val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
    val _result: MutableList<RoutineEntity> = mutableListOf()
    while (_stmt.step()) {
      _result.add(RoutineEntity(_stmt.getText(_columnIndexOfId), _stmt.getText(_columnIndexOfName),
          _stmt.getText(_columnIndexOfJson), _stmt.getLong(_columnIndexOfSortOrder).toInt()))
    }
    return _result
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
