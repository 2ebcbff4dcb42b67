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
public class ChatDao_Impl(
  __db: RoomDatabase,
) : ChatDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfChatMessageEntity: EntityInsertAdapter<ChatMessageEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfChatMessageEntity = object : EntityInsertAdapter<ChatMessageEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `chat` (`id`,`role`,`text`,`createdAt`,`toolNote`,`conversationId`) VALUES (nullif(?, 0),?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ChatMessageEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.role)
        statement.bindText(3, entity.text)
        statement.bindLong(4, entity.createdAt)
        val _tmpToolNote: String? = entity.toolNote
        if (_tmpToolNote == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpToolNote)
        }
        statement.bindText(6, entity.conversationId)
      }
    }
  }

  public override fun observeConversation(cid: String): Flow<List<ChatMessageEntity>> {
    val _sql: String = "SELECT * FROM chat WHERE conversationId = ? ORDER BY createdAt, id"
    return createFlow(__db, false, arrayOf("chat")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, cid)
        __readList(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observe(): Flow<List<ChatMessageEntity>> {
    val _sql: String = "SELECT * FROM chat ORDER BY createdAt, id"
    return createFlow(__db, false, arrayOf("chat")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __readList(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun recentIn(cid: String, n: Int): List<ChatMessageEntity> =
      __query("SELECT * FROM chat WHERE conversationId = ? ORDER BY id DESC LIMIT ?") { _stmt ->
    _stmt.bindText(1, cid)
    _stmt.bindLong(2, n.toLong())
  }

  public override suspend fun recent(n: Int): List<ChatMessageEntity> =
      __query("SELECT * FROM chat ORDER BY id DESC LIMIT ?") { _stmt ->
    _stmt.bindLong(1, n.toLong())
  }

  public override suspend fun search(q: String): List<ChatMessageEntity> =
      __query("SELECT * FROM chat WHERE text LIKE '%' || ? || '%' ORDER BY createdAt DESC") { _stmt ->
    _stmt.bindText(1, q)
  }

  public override suspend fun insert(m: ChatMessageEntity): Long = performSuspending(__db, false,
      true) { _connection ->
    val _result: Long = __insertAdapterOfChatMessageEntity.insertAndReturnId(_connection, m)
    _result
  }

  public override suspend fun setToolNote(id: Long, note: String): Unit =
      __write("UPDATE chat SET toolNote = ? WHERE id = ?") { _stmt ->
    _stmt.bindText(1, note)
    _stmt.bindLong(2, id)
  }

  public override suspend fun updateText(id: Long, text: String): Unit =
      __write("UPDATE chat SET text = ? WHERE id = ?") { _stmt ->
    _stmt.bindText(1, text)
    _stmt.bindLong(2, id)
  }

  public override suspend fun deleteMessage(id: Long): Unit =
      __write("DELETE FROM chat WHERE id = ?") { _stmt ->
    _stmt.bindLong(1, id)
  }

  public override suspend fun countMarker(cid: String, marker: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM chat WHERE conversationId = ? AND text LIKE '%' || ? || '%'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, cid)
        _stmt.bindText(2, marker)
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearConversation(cid: String): Unit =
      __write("DELETE FROM chat WHERE conversationId = ?") { _stmt ->
    _stmt.bindText(1, cid)
  }

  public override suspend fun clear(): Unit = __write("DELETE FROM chat") { }

  private suspend fun __query(_sql: String, bind: (SQLiteStatement) -> Unit): List<ChatMessageEntity> =
      performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      bind(_stmt)
      __readList(_stmt)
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

  private fun __readList(_stmt: SQLiteStatement): List<ChatMessageEntity> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
    val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
    val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
    val _columnIndexOfToolNote: Int = getColumnIndexOrThrow(_stmt, "toolNote")
    val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
    val _result: MutableList<ChatMessageEntity> = mutableListOf()
    while (_stmt.step()) {
      val _tmpToolNote: String?
      if (_stmt.isNull(_columnIndexOfToolNote)) {
        _tmpToolNote = null
      } else {
        _tmpToolNote = _stmt.getText(_columnIndexOfToolNote)
      }
      _result.add(ChatMessageEntity(_stmt.getLong(_columnIndexOfId), _stmt.getText(_columnIndexOfRole),
          _stmt.getText(_columnIndexOfText), _stmt.getLong(_columnIndexOfCreatedAt), _tmpToolNote,
          _stmt.getText(_columnIndexOfConversationId)))
    }
    return _result
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
