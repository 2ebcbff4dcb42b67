/*
 * Routine row keyed by a caller-supplied string id, with its detail serialized in json.
 */
package com.braretix.coachsante.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "routines")
data class RoutineEntity(@PrimaryKey val id: String, val name: String, val json: String, val sortOrder: Int = 0)
