package com.braretix.coachsante.scoring

import java.time.LocalDate
import java.util.Locale

/**
 * Verdict complet pour la nuit courante : niveau + marqueurs contributeurs +
 * marqueurs tenus normaux + causes bénignes possibles (contexte, qui peut
 * expliquer un marqueur sans signifier une maladie) + durée d'écarts.
 *
 * Règle d'or : un signal statistique nocturne, JAMAIS un diagnostic —
 * formulations prudentes, orientation médicale si symptômes, conseil de repos
 * si actif. Trame de verdict (headline/advice) + [facts] structuré pour un
 * éventuel appel Halyn.
 */
data class IllnessAssessment(
    val date: LocalDate,
    val level: IllnessLevel,
    /** Contributeurs (écart cohérent du sens attendu). */
    val markers: List<IllnessMarker>,
    /** Marqueurs évalués (ceux qui ne s'écartent pas sont affichés pour rassurer). */
    val checked: List<IllnessMarker>,
    /** Nombre de nuits consécutives de signal. */
    val consecutiveNights: Int,
    /** Causes bénignes possibles. */
    val caveats: List<String>,
    /** Trop peu de marqueurs avec normale établie pour juger. */
    val insufficient: Boolean
) {
    val active: Boolean get() = level != IllnessLevel.NONE

    val headline: String get() = when (level) {
        IllnessLevel.PROBABLE -> "Ton corps montre des signes de fatigue ou d'infection débutante"
        IllnessLevel.WATCH -> "Ton corps lutte peut-être contre quelque chose"
        // NONE covers two cases: the insufficient flag decides whether the headline claims normal
        // markers or no verdict.
        IllnessLevel.NONE -> if (insufficient)
            "Pas assez de données pour juger"
        else "Tes marqueurs sont dans ta normale"
    }

    /** Une ligne : les libellés courts des marqueurs en jeu, séparés par « · ». */
    val markersLine: String get() = markers.joinToString(" · ") { it.short }

    val advice: String get() = when (level) {
        IllnessLevel.PROBABLE ->
            "Lève le pied aujourd'hui : repos, hydratation, sommeil. Si tu te sens malade, passe " +
                "en statut malade pour que tes objectifs s'adaptent. Ce n'est pas un diagnostic : " +
                "en cas de symptômes qui durent ou s'aggravent, demande l'avis d'un médecin."
        IllnessLevel.WATCH ->
            "Rien d'alarmant, mais plusieurs marqueurs bougent ensemble : garde un œil sur ta " +
                "forme et évite une séance très intense si tu te sens moins bien."
        // No advice at NONE; callers get an empty string.
        IllnessLevel.NONE -> ""
    }

    /**
     * Transcription structurée pour l'appel Halyn : niveau, contributeurs,
     * marqueurs normaux, caveats bénins, consigne de ton.
     */
    fun facts(): String = buildString {
        append("Détection précoce de maladie (signal statistique, pas un diagnostic) pour la nuit du $date : ")
        // When data is insufficient, the text stops here: level, markers, normals and caveats are
        // left out.
        if (insufficient) {
            append("pas assez de données pour juger (moins de 2 marqueurs avec une normale établie).")
            return@buildString
        }
        append("niveau « ${level.label} »")
        // The night count appears only from 2 consecutive nights upward.
        if (consecutiveNights > 1) append(", $consecutiveNights nuits de suite")
        append(". ")
        if (markers.isNotEmpty()) {
            append(
                "Marqueurs qui s'écartent ensemble de la normale : " +
                    markers.joinToString("; ") { it.text + if (it.strong) "" else " [écart léger]" } + ". "
            )
        }
        // Checked markers without a deviation are listed as normal, even at WATCH or PROBABLE.
        val normal = checked.filter { !it.deviating }
        if (normal.isNotEmpty()) {
            append("Dans la normale : " + normal.joinToString { it.label.lowercase(Locale.FRENCH) } + ". ")
        }
        if (caveats.isNotEmpty()) {
            append("Autres explications possibles : " + caveats.joinToString(" ") + " ")
        }
        // The tone instruction is added only when a signal is active, not at NONE.
        if (level != IllnessLevel.NONE) {
            append(
                "Consigne : formulations prudentes (« peut-être », « ton corps semble »), " +
                    "jamais de diagnostic ; conseiller repos et écoute des symptômes, et un avis " +
                    "médical si les symptômes durent ou s'aggravent."
            )
        }
    }

    /** Question contextualisée à poser à Halyn. */
    fun askQuestion(): String =
        "Halyn a repéré des signes inhabituels cette nuit (${markersLine.ifBlank { level.label }}). " +
            "Qu'est-ce que ça peut vouloir dire, et comment adapter ma journée (entraînement, " +
            "sommeil, récupération) ?"

    companion object {
        /**
         * insufficient defaults to true, so the headline reads "not enough data" unless the caller
         * passes false.
         */
        fun none(date: LocalDate, insufficient: Boolean = true) =
            IllnessAssessment(date, IllnessLevel.NONE, emptyList(), emptyList(), 0, emptyList(), insufficient)
    }
}
