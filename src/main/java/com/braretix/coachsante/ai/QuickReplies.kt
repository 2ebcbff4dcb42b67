package com.braretix.coachsante.ai

/**
 * « Réponses toutes prêtes », à la main du modèle.
 *
 * Le modèle les propose lui-même, sur demande de la consigne [INSTRUCTION],
 * dans une ligne finale au format exact :
 *
 *     ⟦choix⟧ À l'heure habituelle | Un peu plus tôt | Plus tard
 *
 * - [split] : découpe la ligne en réponses ([of]) et la retire du texte ;
 * - [strip] : ne garde que le texte, sans la ligne.
 */
object QuickReplies {

    /** Marque de la ligne de réponses toutes prêtes. */
    const val MARK = "⟦choix⟧"

    /** Consigne donnée au modèle pour qu'il termine par une ligne [MARK]. */
    const val INSTRUCTION = "Pour proposer des réponses toutes prêtes, termine ton message par une ligne séparée exactement de la forme « $MARK Réponse A | Réponse B » (2 à 4 réponses courtes, à la première personne, telles que la personne les dirait) : l'app la remplace par des boutons."

    /** Texte visible d'un message assistant + ses réponses toutes prêtes (au
     *  plus 4, sans doublon ni vide). Sans marque, une marque encore incomplète
     *  en dernière ligne est retirée et la liste est vide. */
    fun split(text: String): Pair<String, List<String>> {
        val open = text.lastIndexOf(MARK)
        if (open < 0) return stripPartial(text) to emptyList()
        val eol = text.indexOf('\n', open).let { if (it < 0) text.length else it }
        val options = text.substring(open + MARK.length, eol)
            .split('|')
            .map { it.trim().trim('-', '•', ' ') }
            .filter { it.isNotBlank() }
            .distinct()
            .take(4)
        val visible = text.substring(0, open).trimEnd() +
            text.substring(eol).let { rest -> if (rest.isBlank()) "" else "\n" + rest.trimStart('\n') }
        return visible.trimEnd() to options
    }

    /** Réponses à proposer pour un message assistant, telles que fournies par
     *  le modèle. */
    fun of(message: String): List<String> = split(IntelligenceThreads.visible(message)).second

    /** Texte du message, sans la ligne de réponses toutes prêtes. */
    fun strip(text: String): String = split(text).first

    /** Retire la dernière ligne si elle n'est qu'un début de [MARK] (marque
     *  encore en cours d'écriture). */
    private fun stripPartial(text: String): String {
        val tail = text.substringAfterLast('\n').trim()
        if (!tail.startsWith(MARK.first())) return text
        if (tail.length > MARK.length || !MARK.startsWith(tail)) return text
        return text.substringBeforeLast('\n', "").trimEnd()
    }
}
