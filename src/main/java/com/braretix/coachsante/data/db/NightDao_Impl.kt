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

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class NightDao_Impl(
  __db: RoomDatabase,
) : NightDao {
  private val __db: RoomDatabase

  private val __upsertAdapterOfNightLogEntity: EntityUpsertAdapter<NightLogEntity>
  init {
    this.__db = __db
    this.__upsertAdapterOfNightLogEntity = EntityUpsertAdapter<NightLogEntity>(object :
        EntityInsertAdapter<NightLogEntity>() {
      protected override fun createQuery(): String =
          "INSERT INTO `night_log` (`date`,`bedtimeMs`,`estimatedOnsetMs`,`alarmAtMs`,`mode`,`epochsJson`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: NightLogEntity) {
        statement.bindText(1, entity.date)
        statement.bindLong(2, entity.bedtimeMs)
        val _tmpEstimatedOnsetMs: Long? = entity.estimatedOnsetMs
        if (_tmpEstimatedOnsetMs == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpEstimatedOnsetMs)
        }
        val _tmpAlarmAtMs: Long? = entity.alarmAtMs
        if (_tmpAlarmAtMs == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpAlarmAtMs)
        }
        statement.bindText(5, entity.mode)
        statement.bindText(6, entity.epochsJson)
      }
    }, object : EntityDeleteOrUpdateAdapter<NightLogEntity>() {
      protected override fun createQuery(): String =
          "UPDATE `night_log` SET `date` = ?,`bedtimeMs` = ?,`estimatedOnsetMs` = ?,`alarmAtMs` = ?,`mode` = ?,`epochsJson` = ? WHERE `date` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: NightLogEntity) {
        statement.bindText(1, entity.date)
        statement.bindLong(2, entity.bedtimeMs)
        val _tmpEstimatedOnsetMs: Long? = entity.estimatedOnsetMs
        if (_tmpEstimatedOnsetMs == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpEstimatedOnsetMs)
        }
        val _tmpAlarmAtMs: Long? = entity.alarmAtMs
        if (_tmpAlarmAtMs == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpAlarmAtMs)
        }
        statement.bindText(5, entity.mode)
        statement.bindText(6, entity.epochsJson)
        statement.bindText(7, entity.date)
      }
    })
  }

  public override suspend fun upsert(e: NightLogEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __upsertAdapterOfNightLogEntity.upsert(_connection, e)
  }

  public override suspend fun recent(): List<NightLogEntity> {
    val _sql: String = "SELECT * FROM night_log ORDER BY date DESC LIMIT 120"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfBedtimeMs: Int = getColumnIndexOrThrow(_stmt, "bedtimeMs")
        val _columnIndexOfEstimatedOnsetMs: Int = getColumnIndexOrThrow(_stmt, "estimatedOnsetMs")
        val _columnIndexOfAlarmAtMs: Int = getColumnIndexOrThrow(_stmt, "alarmAtMs")
        val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
        val _columnIndexOfEpochsJson: Int = getColumnIndexOrThrow(_stmt, "epochsJson")
        val _result: MutableList<NightLogEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: NightLogEntity
          val _tmpDate: String
          _tmpDate = _stmt.getText(_columnIndexOfDate)
          val _tmpBedtimeMs: Long
          _tmpBedtimeMs = _stmt.getLong(_columnIndexOfBedtimeMs)
          val _tmpEstimatedOnsetMs: Long?
          if (_stmt.isNull(_columnIndexOfEstimatedOnsetMs)) {
            _tmpEstimatedOnsetMs = null
          } else {
            _tmpEstimatedOnsetMs = _stmt.getLong(_columnIndexOfEstimatedOnsetMs)
          }
          val _tmpAlarmAtMs: Long?
          if (_stmt.isNull(_columnIndexOfAlarmAtMs)) {
            _tmpAlarmAtMs = null
          } else {
            _tmpAlarmAtMs = _stmt.getLong(_columnIndexOfAlarmAtMs)
          }
          val _tmpMode: String
          _tmpMode = _stmt.getText(_columnIndexOfMode)
          val _tmpEpochsJson: String
          _tmpEpochsJson = _stmt.getText(_columnIndexOfEpochsJson)
          _item = NightLogEntity(_tmpDate,_tmpBedtimeMs,_tmpEstimatedOnsetMs,_tmpAlarmAtMs,_tmpMode,_tmpEpochsJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun `get`(date: String): NightLogEntity? {
    val _sql: String = "SELECT * FROM night_log WHERE date = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, date)
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfBedtimeMs: Int = getColumnIndexOrThrow(_stmt, "bedtimeMs")
        val _columnIndexOfEstimatedOnsetMs: Int = getColumnIndexOrThrow(_stmt, "estimatedOnsetMs")
        val _columnIndexOfAlarmAtMs: Int = getColumnIndexOrThrow(_stmt, "alarmAtMs")
        val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
        val _columnIndexOfEpochsJson: Int = getColumnIndexOrThrow(_stmt, "epochsJson")
        val _result: NightLogEntity?
        if (_stmt.step()) {
          val _tmpDate: String
          _tmpDate = _stmt.getText(_columnIndexOfDate)
          val _tmpBedtimeMs: Long
          _tmpBedtimeMs = _stmt.getLong(_columnIndexOfBedtimeMs)
          val _tmpEstimatedOnsetMs: Long?
          if (_stmt.isNull(_columnIndexOfEstimatedOnsetMs)) {
            _tmpEstimatedOnsetMs = null
          } else {
            _tmpEstimatedOnsetMs = _stmt.getLong(_columnIndexOfEstimatedOnsetMs)
          }
          val _tmpAlarmAtMs: Long?
          if (_stmt.isNull(_columnIndexOfAlarmAtMs)) {
            _tmpAlarmAtMs = null
          } else {
            _tmpAlarmAtMs = _stmt.getLong(_columnIndexOfAlarmAtMs)
          }
          val _tmpMode: String
          _tmpMode = _stmt.getText(_columnIndexOfMode)
          val _tmpEpochsJson: String
          _tmpEpochsJson = _stmt.getText(_columnIndexOfEpochsJson)
          _result = NightLogEntity(_tmpDate,_tmpBedtimeMs,_tmpEstimatedOnsetMs,_tmpAlarmAtMs,_tmpMode,_tmpEpochsJson)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
