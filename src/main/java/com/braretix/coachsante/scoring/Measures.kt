package com.braretix.coachsante.scoring

import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.data.db.KvDao
import com.braretix.coachsante.data.db.KvEntity
import com.braretix.coachsante.data.healthconnect.HcScan
import com.braretix.coachsante.data.healthconnect.HcType
import kotlinx.coroutines.flow.MutableStateFlow
import java.time.LocalDate

/**
 * État des mesures santé et affichage des cartes.
 *
 * - L'historique sur 30 jours et le dernier [HcScan] donnent l'état de chaque mesure ([status]).
 * - [visible] n'affiche une carte que si la donnée est reçue ou dérivée, ou si la carte
 *   a été forcée à s'afficher ([forced]).
 */
object Measures {
    /** Fenêtre d'historique de l'analyse d'affichage, en jours. */
    const val WINDOW_DAYS = 30L

    /** Mesures dont la carte est forcée à s'afficher. */
    val forced = MutableStateFlow<Set<Measure>>(emptySet())

    /** Dernier scan Health Connect (inventaire), null avant le premier chargement. */
    val scan = MutableStateFlow<HcScan?>(null)

    private const val KEY = "measures.forced"

    suspend fun load(kv: KvDao) {
        forced.value = decode(kv.get(KEY))
        scan.value = HcScan.load(kv)
    }

    suspend fun setForced(kv: KvDao, m: Measure, on: Boolean) {
        // Adding a measure already forced, or removing an absent one, leaves the set unchanged.
        // The in-memory value is updated before it is persisted.
        forced.value = if (on) forced.value + m else forced.value - m
        kv.put(KvEntity(KEY, forced.value.joinToString(",") { it.name }))
    }

    /**
     * Unknown names are dropped, and a null value gives an empty set.
     */
    private fun decode(s: String?): Set<Measure> =
        s?.split(',')?.mapNotNull { n -> Measure.entries.firstOrNull { it.name == n } }?.toSet()
            ?: emptySet()

    /**
     * État de CHAQUE mesure sur la fenêtre de 30 jours. [scan] est l'inventaire Health
     * Connect courant (null avant le premier scan).
     */
    fun status(state: HealthState, today: LocalDate = LogicalDay.today()): Map<Measure, Availability> {
        // Both ends are inclusive, so 31 calendar days are kept. Days after today are dropped.
        val h = state.days.filter {
            !it.localDate.isBefore(today.minusDays(WINDOW_DAYS)) && !it.localDate.isAfter(today)
        }
        // FC reçue : horaire, de repos (estimations incluses) ou basse de nuit.
        val hr = h.any { it.hrHourly.any { v -> v != null } || it.restingHr != null || it.sleep?.hrLow30 != null }
        val sc = scan.value
        // Reçue si une donnée existe dans la fenêtre ou si le scan l'a reçue.
        val map = mapOf(
            Measure.HRV to rec(h.any { it.hrv != null } || sc.hc(HcType.HRV)),
            // Reçue si mesurée (hors estimation), sinon dérivée de toute FC reçue.
            Measure.RESTING_HR to when {
                // An estimated resting HR does not make this RECEIVED. It still sets hr, so it
                // yields DERIVED.
                h.any { it.restingHr != null && !it.restingHrEstimated } || sc.hc(HcType.RESTING_HEART_RATE) -> Availability.RECEIVED
                hr -> Availability.DERIVED
                else -> Availability.MISSING
            },
            // FC nocturne dérivée : présente si la donnée est là ou si le scan l'atteste.
            Measure.NIGHT_HR to when {
                // NIGHT_HR is never RECEIVED. Night data in the window, or a scan where
                // nightHeart() is true, gives DERIVED.
                !h.any { it.nightHr != null } && !(sc != null && sc.nightHeart()) -> Availability.MISSING
                else -> Availability.DERIVED
            },
            Measure.RESPIRATION to rec(h.any { it.respiratory != null } || sc.hc(HcType.RESPIRATORY_RATE)),
            Measure.TEMPERATURE to rec(
                h.any { it.skinTempDelta != null || it.skinTempC != null } || sc.hc(HcType.SKIN_TEMPERATURE)
            ),
            Measure.SPO2 to rec(h.any { it.spo2 != null } || sc.hc(HcType.SPO2)),
            Measure.SLEEP_STAGES to rec(h.any { it.sleep?.hasStages == true } || (sc != null && sc.hasStages())),
            // Reçue (donnée, scan ou VO₂max de moins d'un an), sinon calculée depuis la FC de repos.
            Measure.VO2MAX to when {
                !h.any { it.vo2max != null } && !sc.hc(HcType.VO2_MAX) -> {
                    val recent = state.longTerm.vo2max.any {
                        // The entry's first value is compared as epoch milliseconds. The cutoff is
                        // UTC midnight 365 days before today, so today.toEpochDay() 20000 gives
                        // 19635 × 86 400 000. Entries at or after that instant count.
                        it.first >= today.minusDays(365).toEpochDay() * 86_400_000L
                    }
                    // A VO₂max from the past year in long-term data counts as received even when
                    // the window has none. Otherwise any resting HR in the window, estimated
                    // included, gives DERIVED.
                    if (recent) Availability.RECEIVED
                    else if (h.any { it.restingHr != null }) Availability.DERIVED else Availability.MISSING
                }
                else -> Availability.RECEIVED
            },
        )
        // Une mesure manquante dont le type n'est pas accordé dans le scan est NOT_ALLOWED.
        return map.mapValues { (m, a) ->
            if (a == Availability.MISSING &&
                sc != null && !sc.isGranted(m.hcType) && sc.notGranted.contains(m.hcType.name)
            ) Availability.NOT_ALLOWED else a
        }
    }

    /**
     * A null scan counts as not received.
     */
    private fun HcScan?.hc(t: HcType) = this?.received(t) == true
    private fun rec(b: Boolean) = if (b) Availability.RECEIVED else Availability.MISSING

    /**
     * Affiche-t-on la carte ? Avant le premier chargement (loading/vide) on affiche tout.
     */
    fun visible(state: HealthState, m: Measure, today: LocalDate = LogicalDay.today()): Boolean {
        // While loading or before any data, every card shows whatever its status.
        if (!state.hasData || state.loading) return true
        val a = status(state, today)[m]
        return a == Availability.RECEIVED || a == Availability.DERIVED || m in forced.value
    }

    /** Cartes masquées parmi [among], dans leur ordre de déclaration. */
    fun hidden(
        state: HealthState,
        among: Collection<Measure>,
        today: LocalDate = LogicalDay.today(),
    ): List<Measure> = among.filter { !visible(state, it, today) }

    /**
     * Estimation de la VO₂max (15,3 × FC max / FC de repos). [hrMax] mesurée prime sur
     * [age] (formule 208 − 0,7 × âge).
     * null si la FC de repos manque ou sort de 30..110, si ni âge ni FC max, ou si le
     * résultat sort de 15..90.
     */
    fun vo2Estimate(restingHr: Double?, age: Int?, hrMax: Int?): Double? {
        // The measured hrMax wins over age. For example, rhr 60 and age 40 give max 180 and 15.3 ×
        // 180 / 60 = 45.9.
        val rhr = restingHr?.takeIf { it in 30.0..110.0 } ?: return null
        val max = hrMax?.toDouble() ?: (age?.let { 208.0 - 0.7 * it } ?: return null)
        val vo2 = 15.3 * max / rhr
        return vo2.takeIf { it in 15.0..90.0 }
    }

    /** Liste « a, b et c » des articles des mesures. */
    fun list(ms: List<Measure>): String = when (ms.size) {
        0 -> ""
        1 -> ms[0].article
        else -> ms.dropLast(1).joinToString(", ") { it.article } + " et " + ms.last().article
    }

}

/** Type Health Connect d'une mesure. */
val Measure.hcType: HcType
    get() = when (this) {
        Measure.HRV -> HcType.HRV
        Measure.RESTING_HR -> HcType.RESTING_HEART_RATE
        Measure.NIGHT_HR -> HcType.HEART_RATE
        Measure.RESPIRATION -> HcType.RESPIRATORY_RATE
        Measure.TEMPERATURE -> HcType.SKIN_TEMPERATURE
        Measure.SPO2 -> HcType.SPO2
        Measure.SLEEP_STAGES -> HcType.SLEEP
        Measure.VO2MAX -> HcType.VO2_MAX
    }
