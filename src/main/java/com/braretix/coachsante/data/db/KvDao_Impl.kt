/*
 * Implements KvDao on the kv table through Room's SQLite statement API. The constructor builds one
 * upsert adapter that tries an INSERT and, on a key conflict, runs an UPDATE instead. put runs
 * that adapter in a suspending write transaction. get and observe prepare the same parameterised
 * SELECT, bind the key and map the first row's json column to a String or null. observe reruns
 * that query whenever Room reports a write to kv.
 */
package com.braretix.coachsante.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class KvDao_Impl(
  __db: RoomDatabase,
) : KvDao {
  private val __db: RoomDatabase

  private val __upsertAdapterOfKvEntity: EntityUpsertAdapter<KvEntity>
  init {
    this.__db = __db
    this.__upsertAdapterOfKvEntity = EntityUpsertAdapter<KvEntity>(object : EntityInsertAdapter<KvEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `kv` (`key`,`json`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: KvEntity) {
        statement.bindText(1, entity.key)
        statement.bindText(2, entity.json)
      }
    }, object : EntityDeleteOrUpdateAdapter<KvEntity>() {
      protected override fun createQuery(): String =
          "UPDATE `kv` SET `key` = ?,`json` = ? WHERE `key` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: KvEntity) {
        statement.bindText(1, entity.key)
        statement.bindText(2, entity.json)
        // The key is bound twice, as the new value and in the WHERE clause, so the row that
        // conflicted is the one rewritten.
        statement.bindText(3, entity.key)
      }
    })
  }

  public override suspend fun put(e: KvEntity) {
    // The flags are isReadOnly=false and inTransaction=true, so the upsert runs inside a write
    // transaction.
    return performSuspending(__db, false, true) { _connection ->
      __upsertAdapterOfKvEntity.upsert(_connection, e)
    }
  }

  public override suspend fun get(key: String): String? {
    val _sql: String = "SELECT json FROM kv WHERE `key` = ?"
    // Read-only, with no transaction; the statement is closed in finally even if step throws.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        val _result: String?
        if (_stmt.step()) {
          if (_stmt.isNull(0)) {
            _result = null
          } else {
            _result = _stmt.getText(0)
          }
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observe(key: String): Flow<String?> {
    val _sql: String = "SELECT json FROM kv WHERE `key` = ?"
    // Listing "kv" makes Room re-run the block and emit a fresh value after each write to that
    // table.
    return createFlow(__db, false, arrayOf("kv")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        val _result: String?
        if (_stmt.step()) {
          if (_stmt.isNull(0)) {
            _result = null
          } else {
            _result = _stmt.getText(0)
          }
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
