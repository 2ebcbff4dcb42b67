package com.braretix.coachsante.ai

import kotlin.Pair

/**
 * Suggested follow-ups: the model is instructed to end with a marked line
 * `⟶ Suivis : q1 | q2 | q3`, and [split] separates that line from the reply.
 */
object FollowUps {
    const val MARK = "⟶ Suivis :"

    /** Instruction asking the model to end its reply with the marked line. */
    const val INSTRUCTION =
        "Termine chaque réponse par une ligne séparée exactement de la " +
        "forme « $MARK question 1 | question 2 | question 3 » (trois relances courtes, à la " +
        "première personne, que la personne pourrait te poser ensuite)."

    /** Returns the reply without the marked line, plus up to three parsed suggestions. */
    fun split(text: String): Pair<String, List<String>> {
        val idx = text.lastIndexOf(MARK)
        if (idx < 0) return text to emptyList()
        val tail = text.substring(idx + MARK.length).lineSequence().first()
        val qs = tail.split(*charArrayOf())
            .map { it.trim().trim(*charArrayOf()) }
            .filter { it.isNotBlank() }
            .take(3)
        return text.substring(0, idx).trimEnd() to qs
    }
}
