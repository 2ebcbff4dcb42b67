package com.braretix.coachsante.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Suppress("REDUNDANT_VISIBILITY_MODIFIER", "RemoveRedundantVisibilityModifier")
@Generated(value = ["androidx.room.RoomProcessor"])
public class DayDao_Impl(
  __db: RoomDatabase,
) : DayDao {
  private val __db: RoomDatabase

  private val __upsertAdapterOfDayMetricsEntity: EntityUpsertAdapter<DayMetricsEntity>
  init {
    this.__db = __db
    this.__upsertAdapterOfDayMetricsEntity = EntityUpsertAdapter<DayMetricsEntity>(object : EntityInsertAdapter<DayMetricsEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `day_metrics` (`date`,`json`,`computedAt`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: DayMetricsEntity) {
        statement.bindText(1, entity.date)
        statement.bindText(2, entity.json)
        statement.bindLong(3, entity.computedAt)
      }
    }, object : EntityDeleteOrUpdateAdapter<DayMetricsEntity>() {
      protected override fun createQuery(): String = "UPDATE `day_metrics` SET `date` = ?,`json` = ?,`computedAt` = ? WHERE `date` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: DayMetricsEntity) {
        statement.bindText(1, entity.date)
        statement.bindText(2, entity.json)
        statement.bindLong(3, entity.computedAt)
        statement.bindText(4, entity.date)
      }
    })
  }

  public override suspend fun upsert(items: List<DayMetricsEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfDayMetricsEntity.upsert(_connection, items)
  }

  public override suspend fun all(): List<DayMetricsEntity> {
    val _sql: String = "SELECT * FROM day_metrics ORDER BY date"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
        val _columnIndexOfComputedAt: Int = getColumnIndexOrThrow(_stmt, "computedAt")
        val _result: MutableList<DayMetricsEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: DayMetricsEntity
          val _tmpDate: String
          _tmpDate = _stmt.getText(_columnIndexOfDate)
          val _tmpJson: String
          _tmpJson = _stmt.getText(_columnIndexOfJson)
          val _tmpComputedAt: Long
          _tmpComputedAt = _stmt.getLong(_columnIndexOfComputedAt)
          _item = DayMetricsEntity(_tmpDate,_tmpJson,_tmpComputedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clear(): Unit {
    val _sql: String = "DELETE FROM day_metrics"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
