package com.braretix.coachsante.ui.screens.biology

import com.braretix.coachsante.scoring.BioAgeResult
import com.braretix.coachsante.scoring.BioMarker
import com.braretix.coachsante.ui.F
import java.time.LocalDate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlin.math.abs

/**
 * Révélation hebdomadaire de l'âge biologique : décide si le bilan du lundi doit être
 * présenté, et compose les textes qui l'accompagnent.
 */
object BioReveal {

    /** Clé de la dernière semaine présentée (lundi, ISO `yyyy-MM-dd`). */
    const val KEY = "bio_reveal.week"

    /** Décision d'ouverture pour le lundi courant.
     *  - [Decision.INIT] : aucune semaine enregistrée ;
     *  - [Decision.NONE] : semaine déjà présentée, ou conditions d'affichage non remplies ;
     *  - [Decision.SHOW] : les conditions sont remplies et la semaine n'a pas été présentée. */
    enum class Decision { NONE, INIT, SHOW }

    fun decide(
        shown: String?,
        monday: LocalDate,
        hasAge: Boolean,
        popupsSettled: Boolean,
        screenFree: Boolean,
    ): Decision = when {
        // Checked first: a week already shown stays NONE even when every display condition holds.
        shown == monday.toString() -> Decision.NONE
        // Null or blank is tested before the conditions, so with nothing stored the result is INIT
        // whatever hasAge or the screen state.
        shown.isNullOrBlank() -> Decision.INIT
        !(hasAge && popupsSettled && screenFree) -> Decision.NONE
        else -> {
            // Une semaine enregistrée postérieure au lundi courant ne redéclenche pas la révélation.
            val shownDate = runCatching { LocalDate.parse(shown) }.getOrNull()
            // A stored value that does not parse gives null here and falls through to SHOW.
            if (shownDate != null && shownDate.isAfter(monday)) Decision.NONE
            else Decision.SHOW
        }
    }

    /** Écart d'âge biologique [now − prev] en années ; null si l'un des deux manque. */
    fun diff(now: BioAgeResult?, prev: BioAgeResult?): Double? {
        val a = now?.age ?: return null
        val b = prev?.age ?: return null
        return a - b
    }

    /** Écart (années) en dessous duquel le bilan est considéré stable. */
    const val STABLE = 0.05

    /**
     * Le marqueur qui a le plus pesé cette semaine, avec sa valeur en années.
     *  - bilan stable ou sans semaine précédente : le marqueur au Δ le plus bas ;
     *  - bilan qui bouge : le marqueur dont la variation est la plus forte dans le sens du
     *    bilan (au moins 0,01 an) ; à défaut, le marqueur au Δ le plus bas.
     */
    fun mainFactor(now: BioAgeResult, prev: BioAgeResult?): Pair<BioMarker, Double>? {
        val known = now.markers.filter { it.deltaYears != null }
        if (known.isEmpty()) return null
        val d = diff(now, prev)
        if (d == null || abs(d) < STABLE) return known.minByOrNull { it.deltaYears!! }
            ?.let { it to it.deltaYears!! }
        val before = prev?.markers?.associateBy { it.key }.orEmpty()
        // A marker missing last week counts from 0.0; e.g. −1.2 now against −0.8 before gives a
        // change of −0.4.
        val changes = known.map { m -> m to (m.deltaYears!! - (before[m.key]?.deltaYears ?: 0.0)) }
        val imputable = (if (d < 0) changes.minByOrNull { it.second }
            else changes.maxByOrNull { it.second })?.takeIf { abs(it.second) >= 0.01 && (it.second < 0) == (d < 0) }
        // On this path the second value is the week's change, not the marker's Δ.
        return imputable ?: known.minByOrNull { it.deltaYears!! }
            ?.let { it to it.deltaYears!! }
    }

    /** Valeur signée suivie de « an » / « ans » (pluriel à partir de 2). */
    private fun years(v: Double) =
        "${F.signed1(v)} an${if (abs(v) >= 2.0) "s" else ""}"

    /** Phrase d'explication du bilan de la semaine. */
    fun phrase(now: BioAgeResult, prev: BioAgeResult?): String {
        val d = diff(now, prev)
        // Null only when no marker has a Δ.
        val f = mainFactor(now, prev)
            ?: return if (d == null) "Première estimation : Halyn suivra son évolution chaque lundi."
            else "Tes marqueurs n'ont presque pas bougé cette semaine."
        val (m, v) = f
        val chiffre = "${years(v)}"
        return if (d == null || abs(d) < STABLE) {
            val ton = if (v < 0) "Ton point fort reste " else "À travailler en priorité : "
            "$ton« ${m.label} » ($chiffre)."
        } else if (v < 0) {
            // v is negative here, so the magnitude −v is printed without its sign.
            "Ce qui a le plus compté : « ${m.label} », qui te fait gagner ${F.n1(-v)} an${if (-v >= 2.0) "s" else ""}."
        } else {
            "Ce qui a le plus compté : « ${m.label} », qui t'a coûté ${F.n1(v)} an${if (v >= 2.0) "s" else ""}."
        }
    }

    /** Libellé de l'écart d'une semaine à l'autre. */
    fun diffText(d: Double?): String = when {
        d == null -> "Première estimation de la semaine"
        abs(d) < STABLE -> "Stable depuis la semaine dernière"
        else -> "${years(d)} depuis la semaine dernière"
    }

    /** Demande de rejouer la révélation. */
    private val _replay = MutableStateFlow(false)
    val replay: StateFlow<Boolean> = _replay

    /** Vrai tant que la révélation est affichée. */
    private val _showing = MutableStateFlow(false)
    val showing: StateFlow<Boolean> = _showing

    fun requestReplay() { _replay.value = true }
    internal fun replayDone() { _replay.value = false }
    internal fun setShowing(v: Boolean) { _showing.value = v }
}
