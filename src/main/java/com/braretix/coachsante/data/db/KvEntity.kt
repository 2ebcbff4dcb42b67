package com.braretix.coachsante.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Table clé/valeur : chaque ligne porte un bloc de données sérialisé en JSON.
 */
@Entity(tableName = "kv")
data class KvEntity(
    @PrimaryKey val key: String,
    val json: String,
)
