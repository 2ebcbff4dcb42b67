package com.braretix.coachsante.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Une ligne *éditable* du journal. [builtIn] = vrai pour les éléments d'origine
 * (non supprimables, seulement masquables) ; faux pour les éléments ajoutés par l'utilisateur.
 */
@Entity(tableName = "journal_defs")
data class JournalDefEntity(
    @PrimaryKey val id: String,
    val label: String,
    val kind: String,
    val section: String,
    val unit: String? = null,
    val hidden: Boolean = false,
    val sortOrder: Int = 0,
    val pinned: Boolean = false,
    val builtIn: Boolean = true,
)
