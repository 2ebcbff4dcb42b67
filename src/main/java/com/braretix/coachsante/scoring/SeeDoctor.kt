package com.braretix.coachsante.scoring

import com.braretix.coachsante.data.HealthState
import java.text.Normalizer
import java.time.LocalDate

/**
 * Décide quand conseiller de consulter un médecin et fournit le message
 * ainsi que le lien Doctolib correspondant.
 */
object SeeDoctor {
    // Durée (jours) d'un statut SICK qui déclenche le conseil.
    const val SICK_DAYS = 4

    const val PROBABLE_NIGHTS = 3      // nuits consécutives de signal PROBABLE requises

    // Message « consulte un médecin ».
    const val MESSAGE =
        "Plusieurs nuits que ton corps ne revient pas à sa normale. Là, je connais " +
        "mes limites : je ne suis pas médecin. Prends rendez-vous avec un médecin près de chez toi."

    /**
     * Déclenchement : statut SICK maintenu >= 4 j, OU signal PROBABLE soutenu >= 3 n.
     */
    fun due(state: HealthState, today: LocalDate, now: Long = System.currentTimeMillis()): Boolean {
        val status = state.statusNow(now)
        // The status start and the current time are both in milliseconds, so 4 days is
        // 345,600,000.
        if (status?.kind == StatusKind.SICK && now - status.start >= SICK_DAYS * 86_400_000L) return true
        // une erreur d'évaluation compte comme absence de signal.
        val assessment = runCatching { IllnessSignal.assess(state, today) }.getOrNull() ?: return false
        return assessment.level == IllnessLevel.PROBABLE &&
            assessment.consecutiveNights >= PROBABLE_NIGHTS
    }

    /** Slug de ville pour l'URL Doctolib : minuscules, sans diacritiques, séparé par des tirets. */
    fun slug(city: String): String {
        val s = city.trim().lowercase()
        // NFD splits "É" into "E" plus an accent mark, which is then removed. "  Saint-Étienne "
        // becomes "saint-etienne".
        val folded = Normalizer.normalize(s, Normalizer.Form.NFD)
            .replace("\\p{M}+".toRegex(), "")
        // Each run of other characters becomes one hyphen, and hyphens at the edges are trimmed.
        return folded.replace("[^a-z0-9]+".toRegex(), "-").trim('-')
    }

    /** URL Doctolib des médecins généralistes, complétée par la ville si son slug n'est pas vide. */
    fun doctolibUrl(city: String?): String {
        // A null city, or one whose slug is empty (only punctuation, for example), gives the base
        // URL.
        val path = city?.let { slug(it) }?.takeIf { it.isNotEmpty() }?.let { "/$it" } ?: ""
        return "https://www.doctolib.fr/medecin-generaliste$path"
    }

    /** Consignes pour formuler le conseil de consultation, avec le lien Doctolib. */
    fun facts(city: String?): String =
        "Seuil de consultation atteint (signes qui durent). Dis simplement que tu as " +
            "atteint tes limites, que tu n'es pas médecin, et invite à prendre rendez-vous " +
            "avec un médecin généraliste proche : ${doctolibUrl(city)} . Si les symptômes " +
            "sont graves ou s'aggravent vite, rappelle le 15 (SAMU) ou le 112. Ne pose " +
            "aucun diagnostic."
}
