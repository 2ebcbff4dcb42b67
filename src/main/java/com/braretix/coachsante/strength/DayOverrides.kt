package com.braretix.coachsante.strength

import com.braretix.coachsante.data.db.AppDatabase
import com.braretix.coachsante.data.db.KvEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import java.time.LocalDate

/**
 * Overrides ponctuels de l'entraînement d'un jour. Clé KV
 * « strength.day_overrides » → `List<DayOverride>`. L'override est un override COMPLET de la liste
 * d'exercices de la séance ; purge en écriture des overrides de séances > 14 jours.
 */
object DayOverrides {

    const val KEY = "strength.day_overrides"

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    private val ser: KSerializer<List<DayOverride>> = ListSerializer(DayOverride.serializer())

    /** Décodage d'une colonne KV. Tolérant : nul/illisible → vide. */
    internal fun decode(s: String?): List<DayOverride> =
        s?.let { runCatching { json.decodeFromString(ser, it) }.getOrNull() } ?: emptyList()

    /**
     * A missing or unreadable stored value reads as empty, so the next put overwrites it.
     */
    suspend fun all(db: AppDatabase): List<DayOverride> = decode(db.kv().get(KEY))

    fun observe(db: AppDatabase): Flow<List<DayOverride>> =
        db.kv().observe(KEY).map { decode(it) }

    /** L'override d'un jour ([routineId] + [date]), ou null s'il n'y en a pas. */
    suspend fun get(db: AppDatabase, routineId: String, date: LocalDate): DayOverride? =
        all(db).firstOrNull { it.routineId == routineId && it.date == date.toString() }

    /**
     * Pose l'override (remplace éventuellement celui du même routineId + même date), purge en
     * écriture ceux > 14 jours, et persiste.
     */
    suspend fun put(db: AppDatabase, o: DayOverride, today: LocalDate = LocalDate.now()) {
        // The new override is appended after filtering, so it survives the purge even when its own
        // date is old. It also always ends up last. Entries with an unparseable date are dropped.
        // With today minus 14 days as the cutoff, an entry exactly 14 days old is kept and one 15
        // days old is purged.
        val kept = all(db)
            .filterNot { (it.routineId == o.routineId && it.date == o.date) || isOld(it, today) } + o
        db.kv().put(KvEntity(KEY, json.encodeToString(ser, kept)))
    }

    /** Supprime l'override du jour ([routineId] à [date]) si présent — et le persiste. Retourne s'il existait. */
    suspend fun clear(db: AppDatabase, routineId: String, date: LocalDate): Boolean {
        val all = all(db)
        // Dates are compared as ISO strings from LocalDate.toString, matching what is stored.
        val kept = all.filterNot { it.routineId == routineId && it.date == date.toString() }
        // An equal size means nothing matched, so no write happens.
        if (kept.size == all.size) return false
        db.kv().put(KvEntity(KEY, json.encodeToString(ser, kept)))
        return true
    }

    /** Vrai si l'override est daté de > 14 jours avant [today] (ou si sa date est illisible). */
    private fun isOld(o: DayOverride, today: LocalDate): Boolean =
        runCatching { LocalDate.parse(o.date).isBefore(today.minusDays(14)) }.getOrDefault(true)

    /**
     * Résout la routine à jouer : l'override (si son routineId vise cette [r]) REMPLACE les
     * exercices ; sinon r inchangée.
     */
    fun apply(r: Routine, o: DayOverride?): Routine =
        if (o == null || o.routineId != r.id) r else r.copy(exercises = o.exercises)

    /**
     * « Modifier » d'un jour : applique [changes] (exerciseId → nouveaux sets) sur la [base].
     * Les sets d'un exercice sont REMPLACÉS quand la liste fournie n'est pas vide.
     *
     * @return paire (baseTransformée, exerciseIds de [changes] absents de la base)
     */
    fun change(
        base: List<RoutineExercise>,
        changes: Map<String, List<PlannedSet>>
    ): Pair<List<RoutineExercise>, List<String>> {
        // Inconnu tolérant : ignoré pour la transformation, mais signalé.
        val unknown = changes.keys.filter { id -> base.none { it.exerciseId == id } }

        val newBase = base.map { ex ->
            val sets = changes[ex.exerciseId]
            // An empty list keeps the existing sets, so a change can never clear an exercise.
            if (sets.isNullOrEmpty()) ex else ex.copy(sets = sets)
        }
        return newBase to unknown
    }
}
