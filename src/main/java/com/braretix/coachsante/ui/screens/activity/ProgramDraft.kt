package com.braretix.coachsante.ui.screens.activity

import androidx.compose.runtime.saveable.Saver
import com.braretix.coachsante.strength.ProgramPhase
import com.braretix.coachsante.strength.ProgramStatus
import com.braretix.coachsante.strength.Routine
import com.braretix.coachsante.strength.newId
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

private val draftJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }

/** Brouillon en cours d'édition, sérialisable. */
@Serializable
data class ProgramDraft(
    val id: String,
    val isNew: Boolean,
    val name: String = "",
    val goal: String = "",
    val sports: List<String> = emptyList(),
    val start: String,
    val weeks: String = "",
    val end: String? = null,
    val sessions: List<DraftSession> = emptyList(),
    val originalIds: List<String> = emptyList(),
    val phases: List<ProgramPhase> = emptyList(),
    val notes: String = "",
    val source: String = "",
    val status: ProgramStatus = ProgramStatus.ACTIVE,
    /** Date de création originale. */
    val createdOn: String? = null,
    /** Jour choisi, s'il y en a un. */
    val pickDay: Int? = null,
    val pickSport: String? = null
) {
    /** Séances du brouillon prévues pour un jour donné. */
    fun onDay(d: Int): List<DraftSession> = sessions.filter { d in it.routine.days }

    fun addExisting(r: Routine, d: Int): ProgramDraft {
        // séance déjà présente (même id) : on lui ajoute le jour, sinon on ajoute une copie nouvelle
        val existing = sessions.indexOfFirst { it.routine.id == r.id }
        return if (existing >= 0) {
            val cur = sessions[existing]
            copy(sessions = sessions.toMutableList().also {
                // days is a set, so adding a day the session already has changes nothing.
                it[existing] = cur.copy(routine = cur.routine.copy(days = cur.routine.days + d))
            })
        } else {
            // The copy gets a fresh id, only day d, and is tied to this program; r
            // itself is left unchanged.
            copy(sessions = sessions + DraftSession(
                r.copy(id = newId(), days = setOf(d), programId = id), isNew = true))
        }
    }

    /**
     * Unlike addExisting, r keeps its own id and days; only programId is replaced, and no
     * duplicate check is made.
     */
    fun addNew(r: Routine): ProgramDraft =
        copy(sessions = sessions + DraftSession(r.copy(programId = id), isNew = true))

    /** Retire une séance d'un jour ; supprime la séance si elle est nouvelle et n'a plus de jour. */
    fun removeFrom(routineId: String, d: Int): ProgramDraft = copy(
        sessions = sessions.mapNotNull { ds ->
            if (ds.routine.id != routineId) ds
            else ds.copy(routine = ds.routine.copy(days = ds.routine.days - d))
                .takeIf { it.routine.days.isNotEmpty() || !ds.isNew }
        }
    )

    /** Duplique la journée `from` vers d'autres jours (les séances sont partagées). */
    fun copyDay(from: Int, to: Set<Int>): ProgramDraft = copy(
        sessions = sessions.map { ds ->
            if (from !in ds.routine.days) ds
            else ds.copy(routine = ds.routine.copy(days = ds.routine.days + to))
        }
    )

    companion object {
        val saver: Saver<ProgramDraft, String> = Saver(
            save = { it?.let { d -> draftJson.encodeToString(serializer(), d) } ?: "" },
            restore = { s -> if (s.isBlank()) null else runCatching {
                draftJson.decodeFromString(serializer(), s)
            }.getOrNull() }
        )
    }
}
