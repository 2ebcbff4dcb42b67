package com.braretix.coachsante.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Séance de renforcement. Le détail de la séance est sérialisé dans [json] ;
 * [startedAt]/[status] restent colonnes pour retrouver la séance active et
 * trier l'historique sans tout désérialiser.
 */
@Entity(tableName = "strength_sessions")
data class StrengthSessionEntity(
    @PrimaryKey val id: String,
    val startedAt: Long,          // epoch ms — tri + recherche de la séance active
    val endedAt: Long?,
    val status: String,
    val json: String,
)
