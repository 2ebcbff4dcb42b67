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
public class UsageDao_Impl(
  __db: RoomDatabase,
) : UsageDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfUsageEntity: EntityInsertAdapter<UsageEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfUsageEntity = object : EntityInsertAdapter<UsageEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `usage` (`id`,`at`,`usage`,`model`,`inputTokens`,`outputTokens`,`cacheReadTokens`,`cacheWriteTokens`,`costMicroUsd`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: UsageEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.at)
        statement.bindText(3, entity.usage)
        statement.bindText(4, entity.model)
        statement.bindLong(5, entity.inputTokens.toLong())
        statement.bindLong(6, entity.outputTokens.toLong())
        statement.bindLong(7, entity.cacheReadTokens.toLong())
        statement.bindLong(8, entity.cacheWriteTokens.toLong())
        statement.bindLong(9, entity.costMicroUsd)
      }
    }
  }

  public override suspend fun insert(u: UsageEntity): Unit = performSuspending(__db, false, true)
      { _connection ->
    __insertAdapterOfUsageEntity.insert(_connection, u)
  }

  public override suspend fun since(from: Long): List<UsageEntity> {
    val _sql: String = "SELECT * FROM usage WHERE at >= ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, from)
        __readList(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeSince(from: Long): Flow<List<UsageEntity>> {
    val _sql: String = "SELECT * FROM usage WHERE at >= ?"
    return createFlow(__db, false, arrayOf("usage")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, from)
        __readList(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  private fun __readList(_stmt: SQLiteStatement): List<UsageEntity> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
    val _columnIndexOfUsage: Int = getColumnIndexOrThrow(_stmt, "usage")
    val _columnIndexOfModel: Int = getColumnIndexOrThrow(_stmt, "model")
    val _columnIndexOfInputTokens: Int = getColumnIndexOrThrow(_stmt, "inputTokens")
    val _columnIndexOfOutputTokens: Int = getColumnIndexOrThrow(_stmt, "outputTokens")
    val _columnIndexOfCacheReadTokens: Int = getColumnIndexOrThrow(_stmt, "cacheReadTokens")
    val _columnIndexOfCacheWriteTokens: Int = getColumnIndexOrThrow(_stmt, "cacheWriteTokens")
    val _columnIndexOfCostMicroUsd: Int = getColumnIndexOrThrow(_stmt, "costMicroUsd")
    val _result: MutableList<UsageEntity> = mutableListOf()
    while (_stmt.step()) {
      _result.add(UsageEntity(_stmt.getLong(_columnIndexOfId), _stmt.getLong(_columnIndexOfAt),
          _stmt.getText(_columnIndexOfUsage), _stmt.getText(_columnIndexOfModel),
          _stmt.getLong(_columnIndexOfInputTokens).toInt(), _stmt.getLong(_columnIndexOfOutputTokens).toInt(),
          _stmt.getLong(_columnIndexOfCacheReadTokens).toInt(), _stmt.getLong(_columnIndexOfCacheWriteTokens).toInt(),
          _stmt.getLong(_columnIndexOfCostMicroUsd)))
    }
    return _result
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
