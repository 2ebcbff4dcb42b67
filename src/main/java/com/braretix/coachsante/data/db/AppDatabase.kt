/*
 * Defines the Room database over eleven entity tables at schema version 2 and exposes one DAO
 * accessor per data area. open builds an instance on a file chosen by the demo flag, so demo data
 * and real data live in separate databases.
 */
package com.braretix.coachsante.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [
        ChatMessageEntity::class,
        ConversationEntity::class,
        StrengthSessionEntity::class,
        RoutineEntity::class,
        UsageEntity::class,
        DayMetricsEntity::class,
        NightLogEntity::class,
        PointEntity::class,
        KvEntity::class,
        JournalDefEntity::class,
        JournalEntryEntity::class
    ],
    version = 2,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun chat(): ChatDao
    abstract fun conversations(): ConversationDao
    abstract fun strength(): StrengthDao
    abstract fun usage(): UsageDao
    abstract fun days(): DayDao
    abstract fun nights(): NightDao
    abstract fun points(): PointDao
    abstract fun kv(): KvDao
    abstract fun journal(): JournalDao

    companion object {
        fun open(context: Context, demo: Boolean): AppDatabase {
            val name = if (demo) "coach-demo.db" else "coach.db"
            // An upgrade from version 1 runs MIGRATION_1_2; any upgrade with no matching migration
            // drops all tables and recreates them empty.
            return Room.databaseBuilder(context, AppDatabase::class.java, name)
                .addMigrations(MIGRATION_1_2)
                .fallbackToDestructiveMigration(true)
                .build()
        }
    }
}
