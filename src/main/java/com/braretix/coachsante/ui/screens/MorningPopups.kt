package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.scoring.HrSample
import com.braretix.coachsante.scoring.SleepSummary
import java.time.LocalDate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Les décisions des popups du matin, en pur Kotlin : laquelle montrer, quand, et
 * si la nuit remontée par la montre est complète.
 */
object MorningPopups {

    /** Fenêtre des pouls lus après le réveil, en minutes. */
    private const val AFTER_FROM_MIN = 5
    private const val AFTER_TO_MIN = 45

    /** Marge de fraîcheur du calcul, en minutes. */
    const val FRESH_MARGIN_MIN = 15

    const val PROVISIONAL_NOTE =
        "Ta montre n'a peut-être pas encore tout envoyé : si ta nuit change, je mets cet avis à jour."

    /** Réponses enregistrées à la vérification montre. */
    const val WATCH_HELP = "help"
    /**
     * nightSettled and verdictReady compare against the literal strings "ok" and "later", so these
     * values must stay in step with them.
     */
    const val WATCH_LATER = "later"
    const val WATCH_OK = "ok"

    /** Clé de la réponse à la vérification montre, par nuit. */
    fun watchKey(date: LocalDate): String = "popups.night_watch.$date"

    // Vérification montre en attente et fermeture du flot, publiées par l'app.
    private val _waiting = MutableStateFlow<WatchData.Pending?>(null)
    val waiting: StateFlow<WatchData.Pending?> = _waiting
    private val _settled = MutableStateFlow(false)
    val settled: StateFlow<Boolean> = _settled

    /**
     * Only the app writes these. Readers get the read-only StateFlow views.
     */
    internal fun publishWaiting(p: WatchData.Pending?) { _waiting.value = p }
    internal fun publishSettled(v: Boolean) { _settled.value = v }

    data class WatchCheck(
        val wake: Long,
        val known: Boolean,
        val lastDataAt: Long? = null,
        val hrAfterWake: List<Double> = emptyList(),
    )

    /** Dernière donnée reçue et pouls lus entre 5 et 45 min après le réveil. */
    fun check(wake: Long, hr: List<HrSample>): WatchCheck {
        /**
         * Null when no pulse sample was received at all.
         */
        val last = hr.maxOfOrNull { it.time }
        /**
         * Both bounds are inclusive. With wake = 0 the window runs from 300 000 ms to 2 700 000
         * ms.
         */
        val afterWake = hr
            .filter { it.time in (wake + AFTER_FROM_MIN * 60_000L)..(wake + AFTER_TO_MIN * 60_000L) }
            .map { it.bpm }
        return WatchCheck(wake, true, last, afterWake)
    }

    /**
     * The checks run in order and the first match wins. Journal or phone data settle everything.
     * Then come the 15-minute wait, a check that matches the wake time, the unknown check and a
     * silent watch. After that, data arriving late enough and a pulse no longer at night level are
     * required.
     */
    fun nightComplete(sl: SleepSummary, check: WatchCheck?, now: Long): Boolean {
        // Heures déclarées au journal ou nuit suivie par le téléphone : complet.
        if (sl.manualMin > 0 || sl.phoneFromMs != null) return true
        // Trop tôt après le réveil pour juger.
        if (now - sl.wake < 15 * 60_000L) return false
        // A check taken for another wake time is ignored, and the night stays incomplete.
        val c = check?.takeIf { it.wake == sl.wake } ?: return false
        if (!c.known) return true
        if (c.lastDataAt == null && sl.hrAvg == null) return true // montre totalement muette
        if (c.lastDataAt != null) {
            // Dernière donnée trop proche du réveil : la montre n'a peut-être pas tout envoyé.
            if (c.lastDataAt < sl.wake + 15 * 60_000L) return false
            // Example: night average 52 bpm gives a threshold of 56. Three or more post-wake
            // samples averaging 56 or less mean incomplete.
            val hrAvg = sl.hrAvg ?: return true
            // Au moins 3 pouls après le réveil encore au niveau de la nuit : réveil douteux.
            return !(c.hrAfterWake.size >= 3 && c.hrAfterWake.average() <= STILL_ASLEEP_BPM + hrAvg)
        }
        // Reached when no pulse arrived after the wake check but the night has an average pulse.
        return false
    }

    /** Nuit réglée : complète, ou confirmée « ok ». */
    fun nightSettled(complete: Boolean, answer: String?) = complete || answer == "ok"

    /** Le verdict peut être annoncé : nuit réglée, ou vérification remise à « plus tard ». */
    fun verdictReady(complete: Boolean, answer: String?) = nightSettled(complete, answer) || answer == "later"

    /** La vérification montre est à proposer : nuit vérifiée, incomplète, sans
     *  réponse, et calcul qui n'est pas tout frais. */
    fun watchDue(checked: Boolean, complete: Boolean, answer: String?, fresh: Boolean = false) =
        checked && !complete && answer.isNullOrEmpty() && !fresh
    /** Afficher l'attente tant que la nuit vérifiée n'est pas réglée. */
    fun showWaiting(checked: Boolean, complete: Boolean, answer: String?) = checked && !nightSettled(complete, answer)

    // --- le moteur ---

    /** Les quatre popups, dans l'ordre où elles sont proposées. */
    enum class Kind { WATCH_DATA, NEW_NIGHT, READINESS, WAKE_JOURNAL }

    data class Candidates(
        val watch: Boolean = false,
        val newNight: Boolean = false,
        val readiness: Boolean = false,
        val journal: Boolean = false,
    ) { fun has(k: Kind) = when (k) { Kind.WATCH_DATA -> watch; Kind.NEW_NIGHT -> newNight; Kind.READINESS -> readiness; Kind.WAKE_JOURNAL -> journal } }

    /** Routes sur lesquelles aucune popup du matin ne s'ouvre. */
    fun blockedRoute(route: String?): Boolean = route == null ||
        route == "onboarding" || route == "session" || route == "exercise-picker" || route == "alarm" ||
        route.startsWith("start-session") || route.startsWith("session-summary") || route.startsWith("coach")

    /** Le flot est fermé : chargé, aucune popup active, pas de recalcul en cours et
     *  plus aucun candidat. */
    fun isSettled(loaded: Boolean, active: Kind?, c: Candidates, recomputing: Boolean) =
        loaded && active == null && !recomputing && Kind.entries.none { c.has(it) }

    /** La popup à montrer. Le journal du réveil reste jusqu'à sa réponse ; une autre
     *  popup active reste tant qu'elle est candidate ; canStart faux empêche d'en
     *  ouvrir une nouvelle. */
    fun next(active: Kind?, c: Candidates, blocked: Boolean, canStart: Boolean = true): Kind? = when {
        // The wake journal stays even on a blocked route and even when it is no longer a
        // candidate.
        active == Kind.WAKE_JOURNAL -> active
        blocked -> null
        // An active popup that stops being a candidate gives way. Then the first candidate in enum
        // order is chosen, unless canStart is false.
        active != null && c.has(active) -> active
        !canStart -> null
        else -> Kind.entries.firstOrNull { c.has(it) }
    }

    /** Délai avant la première popup : plus long juste après le lancement de l'appli. */
    fun startDelayMs(sinceStartMs: Long): Long = if (sinceStartMs < 6_000) 3_500L else 1_500L

    /** Marge (bpm) au-dessus du pouls moyen de la nuit sous laquelle le pouls après
     *  le réveil compte encore comme endormi. */
    const val STILL_ASLEEP_BPM = 4.0
}
