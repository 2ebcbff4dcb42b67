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
public class PointDao_Impl(
  __db: RoomDatabase,
) : PointDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfPointEntity: EntityInsertAdapter<PointEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfPointEntity = object : EntityInsertAdapter<PointEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `points` (`id`,`kind`,`createdAt`,`title`,`summary`,`adviceJson`,`tagsJson`,`sourceKey`,`sourceModified`,`stale`,`supersededBy`,`model`,`inputTokens`,`outputTokens`,`day`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PointEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.kind)
        statement.bindLong(3, entity.createdAt)
        statement.bindText(4, entity.title)
        statement.bindText(5, entity.summary)
        statement.bindText(6, entity.adviceJson)
        statement.bindText(7, entity.tagsJson)
        statement.bindText(8, entity.sourceKey)
        statement.bindLong(9, entity.sourceModified)
        val _tmp: Int = if (entity.stale) 1 else 0
        statement.bindLong(10, _tmp.toLong())
        val _tmpSupersededBy: Long? = entity.supersededBy
        if (_tmpSupersededBy == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpSupersededBy)
        }
        statement.bindText(12, entity.model)
        statement.bindLong(13, entity.inputTokens.toLong())
        statement.bindLong(14, entity.outputTokens.toLong())
        statement.bindText(15, entity.day)
      }
    }
  }

  public override suspend fun insert(p: PointEntity): Long = performSuspending(__db, false,
      true) { _connection ->
    val _result: Long = __insertAdapterOfPointEntity.insertAndReturnId(_connection, p)
    _result
  }

  public override fun observeCurrent(): Flow<List<PointEntity>> {
    val _sql: String = "SELECT * FROM points WHERE supersededBy IS NULL ORDER BY createdAt DESC"
    return createFlow(__db, false, arrayOf("points")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfAdviceJson: Int = getColumnIndexOrThrow(_stmt, "adviceJson")
        val _columnIndexOfTagsJson: Int = getColumnIndexOrThrow(_stmt, "tagsJson")
        val _columnIndexOfSourceKey: Int = getColumnIndexOrThrow(_stmt, "sourceKey")
        val _columnIndexOfSourceModified: Int = getColumnIndexOrThrow(_stmt, "sourceModified")
        val _columnIndexOfStale: Int = getColumnIndexOrThrow(_stmt, "stale")
        val _columnIndexOfSupersededBy: Int = getColumnIndexOrThrow(_stmt, "supersededBy")
        val _columnIndexOfModel: Int = getColumnIndexOrThrow(_stmt, "model")
        val _columnIndexOfInputTokens: Int = getColumnIndexOrThrow(_stmt, "inputTokens")
        val _columnIndexOfOutputTokens: Int = getColumnIndexOrThrow(_stmt, "outputTokens")
        val _columnIndexOfDay: Int = getColumnIndexOrThrow(_stmt, "day")
        val _result: MutableList<PointEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PointEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSummary: String
          _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          val _tmpAdviceJson: String
          _tmpAdviceJson = _stmt.getText(_columnIndexOfAdviceJson)
          val _tmpTagsJson: String
          _tmpTagsJson = _stmt.getText(_columnIndexOfTagsJson)
          val _tmpSourceKey: String
          _tmpSourceKey = _stmt.getText(_columnIndexOfSourceKey)
          val _tmpSourceModified: Long
          _tmpSourceModified = _stmt.getLong(_columnIndexOfSourceModified)
          val _tmpStale: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfStale).toInt()
          _tmpStale = _tmp != 0
          val _tmpSupersededBy: Long?
          if (_stmt.isNull(_columnIndexOfSupersededBy)) {
            _tmpSupersededBy = null
          } else {
            _tmpSupersededBy = _stmt.getLong(_columnIndexOfSupersededBy)
          }
          val _tmpModel: String
          _tmpModel = _stmt.getText(_columnIndexOfModel)
          val _tmpInputTokens: Int
          _tmpInputTokens = _stmt.getLong(_columnIndexOfInputTokens).toInt()
          val _tmpOutputTokens: Int
          _tmpOutputTokens = _stmt.getLong(_columnIndexOfOutputTokens).toInt()
          val _tmpDay: String
          _tmpDay = _stmt.getText(_columnIndexOfDay)
          _item =
              PointEntity(_tmpId,_tmpKind,_tmpCreatedAt,_tmpTitle,_tmpSummary,_tmpAdviceJson,_tmpTagsJson,_tmpSourceKey,_tmpSourceModified,_tmpStale,_tmpSupersededBy,_tmpModel,_tmpInputTokens,_tmpOutputTokens,_tmpDay)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun latest(n: Int): List<PointEntity> {
    val _sql: String = "SELECT * FROM points ORDER BY createdAt DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, n.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfAdviceJson: Int = getColumnIndexOrThrow(_stmt, "adviceJson")
        val _columnIndexOfTagsJson: Int = getColumnIndexOrThrow(_stmt, "tagsJson")
        val _columnIndexOfSourceKey: Int = getColumnIndexOrThrow(_stmt, "sourceKey")
        val _columnIndexOfSourceModified: Int = getColumnIndexOrThrow(_stmt, "sourceModified")
        val _columnIndexOfStale: Int = getColumnIndexOrThrow(_stmt, "stale")
        val _columnIndexOfSupersededBy: Int = getColumnIndexOrThrow(_stmt, "supersededBy")
        val _columnIndexOfModel: Int = getColumnIndexOrThrow(_stmt, "model")
        val _columnIndexOfInputTokens: Int = getColumnIndexOrThrow(_stmt, "inputTokens")
        val _columnIndexOfOutputTokens: Int = getColumnIndexOrThrow(_stmt, "outputTokens")
        val _columnIndexOfDay: Int = getColumnIndexOrThrow(_stmt, "day")
        val _result: MutableList<PointEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PointEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSummary: String
          _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          val _tmpAdviceJson: String
          _tmpAdviceJson = _stmt.getText(_columnIndexOfAdviceJson)
          val _tmpTagsJson: String
          _tmpTagsJson = _stmt.getText(_columnIndexOfTagsJson)
          val _tmpSourceKey: String
          _tmpSourceKey = _stmt.getText(_columnIndexOfSourceKey)
          val _tmpSourceModified: Long
          _tmpSourceModified = _stmt.getLong(_columnIndexOfSourceModified)
          val _tmpStale: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfStale).toInt()
          _tmpStale = _tmp != 0
          val _tmpSupersededBy: Long?
          if (_stmt.isNull(_columnIndexOfSupersededBy)) {
            _tmpSupersededBy = null
          } else {
            _tmpSupersededBy = _stmt.getLong(_columnIndexOfSupersededBy)
          }
          val _tmpModel: String
          _tmpModel = _stmt.getText(_columnIndexOfModel)
          val _tmpInputTokens: Int
          _tmpInputTokens = _stmt.getLong(_columnIndexOfInputTokens).toInt()
          val _tmpOutputTokens: Int
          _tmpOutputTokens = _stmt.getLong(_columnIndexOfOutputTokens).toInt()
          val _tmpDay: String
          _tmpDay = _stmt.getText(_columnIndexOfDay)
          _item =
              PointEntity(_tmpId,_tmpKind,_tmpCreatedAt,_tmpTitle,_tmpSummary,_tmpAdviceJson,_tmpTagsJson,_tmpSourceKey,_tmpSourceModified,_tmpStale,_tmpSupersededBy,_tmpModel,_tmpInputTokens,_tmpOutputTokens,_tmpDay)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun bySource(key: String): List<PointEntity> {
    val _sql: String = "SELECT * FROM points WHERE sourceKey = ? ORDER BY createdAt DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfAdviceJson: Int = getColumnIndexOrThrow(_stmt, "adviceJson")
        val _columnIndexOfTagsJson: Int = getColumnIndexOrThrow(_stmt, "tagsJson")
        val _columnIndexOfSourceKey: Int = getColumnIndexOrThrow(_stmt, "sourceKey")
        val _columnIndexOfSourceModified: Int = getColumnIndexOrThrow(_stmt, "sourceModified")
        val _columnIndexOfStale: Int = getColumnIndexOrThrow(_stmt, "stale")
        val _columnIndexOfSupersededBy: Int = getColumnIndexOrThrow(_stmt, "supersededBy")
        val _columnIndexOfModel: Int = getColumnIndexOrThrow(_stmt, "model")
        val _columnIndexOfInputTokens: Int = getColumnIndexOrThrow(_stmt, "inputTokens")
        val _columnIndexOfOutputTokens: Int = getColumnIndexOrThrow(_stmt, "outputTokens")
        val _columnIndexOfDay: Int = getColumnIndexOrThrow(_stmt, "day")
        val _result: MutableList<PointEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PointEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSummary: String
          _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          val _tmpAdviceJson: String
          _tmpAdviceJson = _stmt.getText(_columnIndexOfAdviceJson)
          val _tmpTagsJson: String
          _tmpTagsJson = _stmt.getText(_columnIndexOfTagsJson)
          val _tmpSourceKey: String
          _tmpSourceKey = _stmt.getText(_columnIndexOfSourceKey)
          val _tmpSourceModified: Long
          _tmpSourceModified = _stmt.getLong(_columnIndexOfSourceModified)
          val _tmpStale: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfStale).toInt()
          _tmpStale = _tmp != 0
          val _tmpSupersededBy: Long?
          if (_stmt.isNull(_columnIndexOfSupersededBy)) {
            _tmpSupersededBy = null
          } else {
            _tmpSupersededBy = _stmt.getLong(_columnIndexOfSupersededBy)
          }
          val _tmpModel: String
          _tmpModel = _stmt.getText(_columnIndexOfModel)
          val _tmpInputTokens: Int
          _tmpInputTokens = _stmt.getLong(_columnIndexOfInputTokens).toInt()
          val _tmpOutputTokens: Int
          _tmpOutputTokens = _stmt.getLong(_columnIndexOfOutputTokens).toInt()
          val _tmpDay: String
          _tmpDay = _stmt.getText(_columnIndexOfDay)
          _item =
              PointEntity(_tmpId,_tmpKind,_tmpCreatedAt,_tmpTitle,_tmpSummary,_tmpAdviceJson,_tmpTagsJson,_tmpSourceKey,_tmpSourceModified,_tmpStale,_tmpSupersededBy,_tmpModel,_tmpInputTokens,_tmpOutputTokens,_tmpDay)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeVersions(key: String): Flow<List<PointEntity>> {
    val _sql: String = "SELECT * FROM points WHERE sourceKey = ? ORDER BY createdAt DESC"
    return createFlow(__db, false, arrayOf("points")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfAdviceJson: Int = getColumnIndexOrThrow(_stmt, "adviceJson")
        val _columnIndexOfTagsJson: Int = getColumnIndexOrThrow(_stmt, "tagsJson")
        val _columnIndexOfSourceKey: Int = getColumnIndexOrThrow(_stmt, "sourceKey")
        val _columnIndexOfSourceModified: Int = getColumnIndexOrThrow(_stmt, "sourceModified")
        val _columnIndexOfStale: Int = getColumnIndexOrThrow(_stmt, "stale")
        val _columnIndexOfSupersededBy: Int = getColumnIndexOrThrow(_stmt, "supersededBy")
        val _columnIndexOfModel: Int = getColumnIndexOrThrow(_stmt, "model")
        val _columnIndexOfInputTokens: Int = getColumnIndexOrThrow(_stmt, "inputTokens")
        val _columnIndexOfOutputTokens: Int = getColumnIndexOrThrow(_stmt, "outputTokens")
        val _columnIndexOfDay: Int = getColumnIndexOrThrow(_stmt, "day")
        val _result: MutableList<PointEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PointEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSummary: String
          _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          val _tmpAdviceJson: String
          _tmpAdviceJson = _stmt.getText(_columnIndexOfAdviceJson)
          val _tmpTagsJson: String
          _tmpTagsJson = _stmt.getText(_columnIndexOfTagsJson)
          val _tmpSourceKey: String
          _tmpSourceKey = _stmt.getText(_columnIndexOfSourceKey)
          val _tmpSourceModified: Long
          _tmpSourceModified = _stmt.getLong(_columnIndexOfSourceModified)
          val _tmpStale: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfStale).toInt()
          _tmpStale = _tmp != 0
          val _tmpSupersededBy: Long?
          if (_stmt.isNull(_columnIndexOfSupersededBy)) {
            _tmpSupersededBy = null
          } else {
            _tmpSupersededBy = _stmt.getLong(_columnIndexOfSupersededBy)
          }
          val _tmpModel: String
          _tmpModel = _stmt.getText(_columnIndexOfModel)
          val _tmpInputTokens: Int
          _tmpInputTokens = _stmt.getLong(_columnIndexOfInputTokens).toInt()
          val _tmpOutputTokens: Int
          _tmpOutputTokens = _stmt.getLong(_columnIndexOfOutputTokens).toInt()
          val _tmpDay: String
          _tmpDay = _stmt.getText(_columnIndexOfDay)
          _item =
              PointEntity(_tmpId,_tmpKind,_tmpCreatedAt,_tmpTitle,_tmpSummary,_tmpAdviceJson,_tmpTagsJson,_tmpSourceKey,_tmpSourceModified,_tmpStale,_tmpSupersededBy,_tmpModel,_tmpInputTokens,_tmpOutputTokens,_tmpDay)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun `get`(id: Long): PointEntity? {
    val _sql: String = "SELECT * FROM points WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfAdviceJson: Int = getColumnIndexOrThrow(_stmt, "adviceJson")
        val _columnIndexOfTagsJson: Int = getColumnIndexOrThrow(_stmt, "tagsJson")
        val _columnIndexOfSourceKey: Int = getColumnIndexOrThrow(_stmt, "sourceKey")
        val _columnIndexOfSourceModified: Int = getColumnIndexOrThrow(_stmt, "sourceModified")
        val _columnIndexOfStale: Int = getColumnIndexOrThrow(_stmt, "stale")
        val _columnIndexOfSupersededBy: Int = getColumnIndexOrThrow(_stmt, "supersededBy")
        val _columnIndexOfModel: Int = getColumnIndexOrThrow(_stmt, "model")
        val _columnIndexOfInputTokens: Int = getColumnIndexOrThrow(_stmt, "inputTokens")
        val _columnIndexOfOutputTokens: Int = getColumnIndexOrThrow(_stmt, "outputTokens")
        val _columnIndexOfDay: Int = getColumnIndexOrThrow(_stmt, "day")
        val _result: PointEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSummary: String
          _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          val _tmpAdviceJson: String
          _tmpAdviceJson = _stmt.getText(_columnIndexOfAdviceJson)
          val _tmpTagsJson: String
          _tmpTagsJson = _stmt.getText(_columnIndexOfTagsJson)
          val _tmpSourceKey: String
          _tmpSourceKey = _stmt.getText(_columnIndexOfSourceKey)
          val _tmpSourceModified: Long
          _tmpSourceModified = _stmt.getLong(_columnIndexOfSourceModified)
          val _tmpStale: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfStale).toInt()
          _tmpStale = _tmp != 0
          val _tmpSupersededBy: Long?
          if (_stmt.isNull(_columnIndexOfSupersededBy)) {
            _tmpSupersededBy = null
          } else {
            _tmpSupersededBy = _stmt.getLong(_columnIndexOfSupersededBy)
          }
          val _tmpModel: String
          _tmpModel = _stmt.getText(_columnIndexOfModel)
          val _tmpInputTokens: Int
          _tmpInputTokens = _stmt.getLong(_columnIndexOfInputTokens).toInt()
          val _tmpOutputTokens: Int
          _tmpOutputTokens = _stmt.getLong(_columnIndexOfOutputTokens).toInt()
          val _tmpDay: String
          _tmpDay = _stmt.getText(_columnIndexOfDay)
          _result =
              PointEntity(_tmpId,_tmpKind,_tmpCreatedAt,_tmpTitle,_tmpSummary,_tmpAdviceJson,_tmpTagsJson,_tmpSourceKey,_tmpSourceModified,_tmpStale,_tmpSupersededBy,_tmpModel,_tmpInputTokens,_tmpOutputTokens,_tmpDay)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM points"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun setStale(id: Long, stale: Boolean) {
    val _sql: String = "UPDATE points SET stale = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: Int = if (stale) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun supersede(oldId: Long, newId: Long) {
    val _sql: String = "UPDATE points SET supersededBy = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, newId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, oldId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public val requiredConverters: List<KClass<*>>
      get() = emptyList()
  }
}
