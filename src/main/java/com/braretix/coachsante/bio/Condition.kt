package com.braretix.coachsante.bio

import kotlinx.serialization.Serializable

/**
 * Une condition ou sensibilité saisie librement. [name] est ce que l'utilisateur
 * a tapé ("lactose", "ligament croisé droit opéré", "je tourne beaucoup
 * la tête à gauche"), nettoyé par [cleaned].
 */
@Serializable
data class Condition(
    val id: String,
    val kind: ConditionKind,
    val name: String,
    val note: String = "",
    val updatedAt: Long = 0L,
    // Optionnel : null quand l'utilisateur ne dit ni oui ni non.
    val diagnosed: Boolean? = null,
) {
    /**
     * Runs of whitespace in the name collapse to one space before the 80-character cap, so "
     * ligament   croisé " becomes "ligament croisé". Note whitespace is only trimmed. Every call
     * stamps updatedAt.
     */
    fun cleaned(now: Long = System.currentTimeMillis()) = copy(
        name = name.trim().replace(Regex("\\s+"), " ").take(80),
        note = note.trim().take(300),
        updatedAt = now,
    )
}
