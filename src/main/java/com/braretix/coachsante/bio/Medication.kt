package com.braretix.coachsante.bio

import java.time.LocalDate
import kotlinx.serialization.Serializable

/** Un médicament (ou complément) suivi par l'app, avec sa posologie. */
@Serializable
data class Medication(
    val id: String,
    val name: String,
    val dosage: String = "",                // "10 mg", "1 cp", …
    val times: Int? = 1,                    // prises par période (null = non précisé)
    val per: FreqUnit = FreqUnit.DAY,
    val asNeeded: Boolean = false,          // prise selon besoin
    val reason: String = "",               // indication / motif de la prise
    val startDate: String? = null,          // début de traitement "yyyy-MM-dd"
    val category: MedCategory? = null,      // classe thérapeutique
    val updatedAt: Long = 0,
) {
    /** Fréquence lisible : "2 fois / jour", "Au besoin", … */
    val frequencyLabel: String
        get() {
            // base stays null when times is null, so the label never shows a count that was not
            // given.
            val base = times?.let { "$it fois ${per.label}" }
            return when {
                // Without a count, a regular intake reads "Régulier" instead of an empty label.
                !asNeeded -> base ?: "Régulier"
                // For as-needed intake the count is shown as a ceiling, e.g. times = 2 gives "Au
                // besoin, jusqu'à 2 fois " followed by per.label.
                base != null -> "Au besoin, jusqu'à $base"
                else -> "Au besoin"
            }
        }

    /** Nom complet pour l'affichage : "Doliprane 1 g". */
    val title: String get() = listOf(name, dosage).filter { it.isNotBlank() }.joinToString(" ")

    /** Date de début parsée (null si absente ou illisible). */
    val start: LocalDate? get() = startDate?.let { runCatching { LocalDate.parse(it) }.getOrNull() }

    /** Canonicalise les champs à la saisie. */
    fun cleaned(now: Long = System.currentTimeMillis()) = copy(
        name = name.trim().replace(Regex("\\s+"), " ").take(80),
        dosage = dosage.trim().take(40),
        times = times?.coerceIn(1, 24),
        reason = reason.trim().take(300),
        startDate = start?.toString(),
        updatedAt = now,
    )
}
