/*
 * Holds the migration from version 1 to version 2 that AppDatabase.open registers.
 */
package com.braretix.coachsante.data.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/** Migration v1→v2 : ajoute les conversations. */
val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // The column default assigns every existing message to the general conversation.
        db.execSQL("ALTER TABLE chat ADD COLUMN conversationId TEXT NOT NULL DEFAULT 'general'")
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS conversations " +
                "(id TEXT NOT NULL, title TEXT NOT NULL, pageKey TEXT, " +
                "createdAt INTEGER NOT NULL, updatedAt INTEGER NOT NULL, PRIMARY KEY(id))"
        )
        // After the ALTER, all rows share one conversationId. The general conversation is
        // therefore created only when chat has rows, spanning their earliest and latest createdAt.
        db.execSQL(
            "INSERT OR IGNORE INTO conversations (id, title, pageKey, createdAt, updatedAt) " +
                "SELECT 'general', 'Conversation', NULL, MIN(createdAt), MAX(createdAt) FROM chat " +
                "GROUP BY conversationId HAVING COUNT(*) > 0"
        )
    }
}
