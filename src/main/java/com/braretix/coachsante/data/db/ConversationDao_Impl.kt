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
public class ConversationDao_Impl(
  __db: RoomDatabase,
) : ConversationDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfConversationEntity: EntityInsertAdapter<ConversationEntity>
  init {
    this.__db = __db
    // IGNORE leaves an existing row with the same id as it is.
    this.__insertAdapterOfConversationEntity = object : EntityInsertAdapter<ConversationEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `conversations` (`id`,`title`,`pageKey`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ConversationEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.title)
        val _tmpPageKey: String? = entity.pageKey
        if (_tmpPageKey == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpPageKey)
        }
        statement.bindLong(4, entity.createdAt)
        statement.bindLong(5, entity.updatedAt)
      }
    }
  }

  public override fun observe(): Flow<List<ConversationEntity>> {
    val _sql: String = "SELECT * FROM conversations ORDER BY updatedAt DESC"
    return createFlow(__db, false, arrayOf("conversations")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __readList(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun all(): List<ConversationEntity> {
    val _sql: String = "SELECT * FROM conversations"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __readList(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun `get`(id: String): ConversationEntity? {
    val _sql: String = "SELECT * FROM conversations WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, id)
        __readList(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun upsert(c: ConversationEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfConversationEntity.insert(_connection, c)
  }

  public override suspend fun touch(id: String, t: Long): Unit =
      __write("UPDATE conversations SET updatedAt = ? WHERE id = ?") { _stmt ->
    _stmt.bindLong(1, t)
    _stmt.bindText(2, id)
  }

  public override suspend fun rename(id: String, title: String): Unit =
      __write("UPDATE conversations SET title = ? WHERE id = ?") { _stmt ->
    _stmt.bindText(1, title)
    _stmt.bindText(2, id)
  }

  public override suspend fun delete(id: String): Unit =
      __write("DELETE FROM conversations WHERE id = ?") { _stmt ->
    _stmt.bindText(1, id)
  }

  public override suspend fun clear(): Unit = __write("DELETE FROM conversations") { }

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

  private fun __readList(_stmt: SQLiteStatement): List<ConversationEntity> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
    val _columnIndexOfPageKey: Int = getColumnIndexOrThrow(_stmt, "pageKey")
    val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
    val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
    val _result: MutableList<ConversationEntity> = mutableListOf()
    while (_stmt.step()) {
      val _tmpPageKey: String?
      if (_stmt.isNull(_columnIndexOfPageKey)) {
        _tmpPageKey = null
      } else {
        _tmpPageKey = _stmt.getText(_columnIndexOfPageKey)
      }
      _result.add(ConversationEntity(_stmt.getText(_columnIndexOfId), _stmt.getText(_columnIndexOfTitle),
          _tmpPageKey, _stmt.getLong(_columnIndexOfCreatedAt), _stmt.getLong(_columnIndexOfUpdatedAt)))
    }
    return _result
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
