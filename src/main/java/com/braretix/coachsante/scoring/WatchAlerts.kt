/*
 * Turns watch heart-alert keys into French labels and advice, and lists the alerts seen over
 * recent days. recent keeps days whose localDate lies after upTo minus window days and not after
 * upTo, so window 7 with upTo on the 10th keeps the 4th through the 10th. It sorts those days by
 * date, descending, and pairs each heartAlerts key with its day's localDate. distinctBy then keeps
 * only the first pair seen for each key.
 */
package com.braretix.coachsante.scoring

import java.time.LocalDate

/**
 * Libellés pour les alertes santé montre.
 */

object WatchAlerts {
    /**
     * Covers the same six keys as advice. An unknown key is returned unchanged as its own label,
     * whereas advice returns an empty string for it.
     */
    fun label(kind: String) = when (kind) {
        "sleep_apnea_sign" -> "Signes d'apnée du sommeil"
        "ev_low_hr" -> "Cœur lent au repos"
        "ev_low_cardio" -> "Forme cardio basse"
        "ev_hypertension" -> "Signes de tension élevée sur 30 jours"
        "ev_irregular_rhythm" -> "Rythme cardiaque irrégulier"
        "ev_high_hr" -> "Cœur rapide au repos"
        else -> kind
    }

    /**
     * Conseil associé à l'alerte. Clé inconnue → vide.
     */
    fun advice(kind: String) = when (kind) {
        "sleep_apnea_sign" -> "Ta montre a relevé des signes d'apnée du sommeil. Parles-en à un médecin : seul lui peut le confirmer."
        "ev_low_hr" -> "Ton cœur est resté lent un moment. Si tu as des vertiges ou une grosse fatigue, parles-en à un médecin."
        "ev_low_cardio" -> "Ta forme cardio est basse depuis un moment. Bonne nouvelle : elle se travaille, marche rapide et cardio doux en tête."
        "ev_hypertension" -> "Ta montre a relevé des signes réguliers de tension élevée. Parles-en à un médecin et fais contrôler ta tension avec un tensiomètre."
        "ev_irregular_rhythm" -> "Ta montre a relevé un rythme irrégulier à plusieurs reprises. Parles-en à un médecin, surtout si ça se répète."
        "ev_high_hr" -> "Ton cœur est resté rapide alors que tu ne bougeais pas. Si tu te sens mal ou que ça revient, parles-en à un médecin."
        else -> ""
    }

    /**
     * Alertes santé remontées dans les [window] derniers jours jusqu'à [upTo] inclus (dé-dupliquées),
     * la plus récente d'abord, chaque clé associée à sa date. Vide si rien.
     */

    fun recent(days: List<DayMetrics>, upTo: LocalDate, window: Int = 7): List<Pair<LocalDate, String>> =
        days.asSequence()
            .filter { !it.localDate.isAfter(upTo) && it.localDate.isAfter(upTo.minusDays(window.toLong())) }
            .sortedByDescending { it.date }
            .flatMap { d -> d.heartAlerts.asSequence().map { d.localDate to it } }
            .distinctBy { it.second }
            .toList()
}
