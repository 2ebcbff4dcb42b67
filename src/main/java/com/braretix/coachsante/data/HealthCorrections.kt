package com.braretix.coachsante.data

import com.braretix.coachsante.data.db.AppDatabase
import com.braretix.coachsante.data.db.KvEntity
import com.braretix.coachsante.scoring.DayMetrics
import com.braretix.coachsante.scoring.ManualSleep
import com.braretix.coachsante.scoring.SleepSummary
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Corrections manuelles de métriques santé.
 *
 * L'utilisatrice constate qu'une métrique est fausse (ex : SpO2 à 96 % alors
 * que c'était 98 %) : elle la modifie et renseigne la valeur correcte.
 *
 * Stockées dans la kv, une liste JSON — la correction s'applique sur une copie
 * des jours, jamais sur la donnée d'origine.
 * Adressée par (date ISO, clé de métrique) — une seule correction par métrique
 * et par jour, la plus récente remplace la précédente.
 */
object HealthCorrections {

    /**
     * This key names persisted data; changing it loses the existing corrections.
     */
    private const val KEY = "health.corrections"

    /**
     * Métriques proposées à la correction, clé stable → libellé affiché.
     * La clé est stockée telle quelle : ne pas la renommer.
     */
    val METRICS: LinkedHashMap<String, String> = linkedMapOf(
        "fc_repos" to "FC au repos (bpm)",
        "vfc" to "VFC (ms)",
        "spo2" to "SpO2 (%)",
        "frequence_respiratoire" to "Fréquence respiratoire (/min)",
        "temperature_poignet" to "Température du poignet (°C)",
        "pas" to "Pas",
    )

    private val ser = ListSerializer(Correction.serializer())
    /**
     * Stored entries carrying extra fields still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    @Serializable
    data class Correction(
        val date: String,
        val metric: String,
        val value: Double,
        /** Valeur d'origine mesurée. */
        val previous: Double?,
        val at: Long,
    )

    /** Toutes les corrections (lecture directe de la kv). */
    suspend fun all(db: AppDatabase): List<Correction> {
        val raw = db.kv().get(KEY) ?: return emptyList()
        /**
         * Undecodable JSON reads as empty. The next add would then rewrite the key with only the
         * new correction.
         */
        return runCatching { json.decodeFromString(ser, raw) }.getOrDefault(emptyList())
    }

    /**
     * Enregistre une correction : remplace celle d'un même (date, métrique)
     * s'il y en a une — jamais deux versions d'une même mesure.
     */
    suspend fun add(db: AppDatabase, c: Correction) {
        // The replaced entry is removed and the new one appended last, so it is applied last.
        val next = all(db)
            .filterNot { it.date == c.date && it.metric == c.metric } +
            c
        db.kv().put(KvEntity(KEY, json.encodeToString(ser, next)))
    }

    /**
     * Applique à chaque jour ses corrections, dans l'ordre d'enregistrement.
     * Une correction de température décale aussi son delta (nul si la
     * température mesurée ou le delta manque).
     */
    fun apply(days: List<DayMetrics>, list: List<Correction>): List<DayMetrics> {
        // Returns the same list, not a copy, when there is nothing to apply.
        if (list.isEmpty()) return days
        val byDate = list.groupBy { it.date }
        return days.map { d ->
            val forDay = byDate[d.date] ?: return@map d
            // Corrections are folded in stored order, so a later entry overrides an earlier one.
            // For temperature, the delta moves by the same amount as the reading. Delta 0.3,
            // measured 34.0 and corrected 34.5 give a delta of 0.8.
            forDay.fold(d) { acc, c ->
                when (c.metric) {
                    "fc_repos" -> acc.copy(restingHr = c.value)
                    "vfc" -> acc.copy(hrv = c.value)
                    "spo2" -> acc.copy(spo2 = c.value)
                    "frequence_respiratoire" -> acc.copy(respiratory = c.value)
                    "pas" -> acc.copy(steps = c.value.toLong())
                    "temperature_poignet" -> acc.copy(
                        // déplacement : la ligne de base suit la température corrigée
                        skinTempDelta = acc.skinTempDelta?.let { delta ->
                            acc.skinTempC?.let { base -> delta + (c.value - base) }
                        },
                        skinTempC = c.value,
                    )
                    else -> acc
                }
            }
        }
    }

    /**
     * Valeur mesurée par la montre pour une métrique à un jour (la base
     * de la correction proposée par défaut).
     */
    fun current(d: DayMetrics?, metric: String): Double? = when (metric) {
        "fc_repos" -> d?.restingHr
        "vfc" -> d?.hrv
        "spo2" -> d?.spo2
        "frequence_respiratoire" -> d?.respiratory
        "temperature_poignet" -> d?.skinTempC
        "pas" -> d?.steps?.toDouble()
        else -> null
    }

    // ── Nuits saisies à la main ─────────────
    // Stockées à part des mesures montre, dans la kv.

    private const val KEY_SLEEP = "health.sleep_additions"
    private val sleepSer = ListSerializer(SleepAddition.serializer())

    @Serializable
    data class SleepAddition(
        /** ISO du lever (AAAA-MM-JJ) — la nuit compte pour ce jour. */
        val date: String,
        val start: Long,
        val end: Long,
        /** Motif libre. */
        val reason: String,
        val at: Long,
    )

    suspend fun sleeps(db: AppDatabase): List<SleepAddition> = db.kv().get(KEY_SLEEP)
        ?.let { runCatching { json.decodeFromString(sleepSer, it) }.getOrNull() }
        ?: emptyList()

    /** Remplace celle d'un même lever s'il y en a une. */
    suspend fun addSleep(db: AppDatabase, a: SleepAddition) {
        val next = sleeps(db).filterNot { it.date == a.date } + a
        db.kv().put(KvEntity(KEY_SLEEP, json.encodeToString(sleepSer, next)))
    }

    /** Supprime la nuit saisie d'un lever — la montre reprend la main. */
    suspend fun removeSleep(db: AppDatabase, date: String): Boolean {
        val current = sleeps(db)
        // Returns false without writing anything when no night matches the date.
        if (current.none { it.date == date }) return false
        db.kv().put(KvEntity(
            KEY_SLEEP,
            json.encodeToString(sleepSer, current.filterNot { it.date == date }),
        ))
        return true
    }

    /**
     * La nuit saisie doit-elle s'effacer devant une mesure montre ? Oui si la
     * montre mesure le MÊME créneau (≥ moitié du déclaré couverte).
     */
    fun measuredSince(sl: SleepSummary?, a: SleepAddition): Boolean {
        // An empty or reversed declared span never counts as measured, so that entry stays in
        // place.
        if (sl == null || a.end <= a.start) return false
        val overlap = minOf(sl.end, a.end) - maxOf(sl.start, a.start)
        // Overlap is compared against half the declared span, in the same unit as start and end.
        // Declared 0–8, watch 2–8: overlap 6, and 12 ≥ 8, so the watch wins. Disjoint slots give a
        // negative overlap and keep the manual night.
        return overlap * 2 >= a.end - a.start
    }

    /**
     * Les nuits saisies suppléent les jours sans sommeil montre. Elles ne
     * s'effacent que devant une mesure montre sur le même créneau
     * (cf. [measuredSince]).
     */
    fun applySleep(days: List<DayMetrics>, list: List<SleepAddition>): List<DayMetrics> {
        if (list.isEmpty()) return days
        // If one date appears several times, the last entry wins.
        val byDate = list.associateBy { it.date }
        // Sorted once so each day's mix only uses watch nights with strictly earlier ISO dates.
        // ISO strings sort chronologically.
        val orderedDays = days.sortedBy { it.date }
        // Maps over the original list, so the caller's day order is kept.
        return days.map { d ->
            val s = byDate[d.date] ?: return@map d
            if (measuredSince(d.sleep, s)) return@map d
            // Niveau de stade mixé construit depuis les nuits montre des jours précédents
            // (cf. ManualSleep.mix)
            val mix = ManualSleep.mix(orderedDays.filter { it.date < d.date }.mapNotNull { it.sleep })
            // When ManualSleep.apply yields null, the day is returned unchanged.
            val summary = ManualSleep.apply(d.sleep, s.start, s.end, mix) ?: return@map d
            d.copy(sleep = summary)
        }
    }

    // ── Entraînements masqués ───────────────
    // Identifiants des séances masquées, mémorisés dans la kv.

    private const val KEY_HIDDEN = "health.hidden_workouts"
    private val idsSer = ListSerializer(String.serializer())

    suspend fun hiddenWorkouts(db: AppDatabase): Set<String> = db.kv().get(KEY_HIDDEN)
        ?.let { runCatching { json.decodeFromString(idsSer, it) }.getOrNull() }
        ?.toSet() ?: emptySet()

    suspend fun hideWorkouts(db: AppDatabase, ids: Collection<String>) {
        // Skips the read and write when there is nothing to add.
        if (ids.isEmpty()) return
        // The set union drops duplicate ids before storing.
        val next = hiddenWorkouts(db) + ids
        db.kv().put(KvEntity(KEY_HIDDEN, json.encodeToString(idsSer, next.toList())))
    }
}
