/*
 * Turns an already normalized search query into a list of term groups, one per meaningful word in
 * query order, each holding the word itself, its synonyms and a crude singular. Only a-z and 0-9
 * survive the split, so uppercase or accented letters act as separators and callers must pass
 * lowercase, unaccented text.
 */
package com.braretix.coachsante.strength

/**
 * Comprendre une recherche en français (ou anglais) pour trouver le bon
 * exercice, même si l'utilisateur écrit comme il parle : pluriel,
 * synonymes ("haltère", "dos", "machine"…).
 *
 * On ne "lit" pas une phrase : on lit des MOTS normalisés.
 */
internal object SearchTerms {

    /**
     * Words in this set are dropped after splitting, so they never produce a group of their own.
     */
    private val STOP = setOf(
        "de", "du", "des", "la", "le", "les", "a", "au", "aux", "en", "et", "vers",
        "avec", "sur", "pour", "un", "une", "l", "d",
    )

    /**
     * Lookup is one-way and single-level: "pecs" adds "chest", but "chest" has no entry and is not
     * expanded further; multi-word values such as "pull up" can only be alternatives, never keys.
     */
    private val SYN: Map<String, Set<String>> = mapOf(
        "poulie" to setOf("cable", "pulley"),
        "cable" to setOf("poulie"), "cables" to setOf("cable", "poulie"),
        "basse" to setOf("low", "bas"), "bas" to setOf("low", "basse"),
        "haute" to setOf("high", "decline", "haut"),
        "haut" to setOf("high", "haute"),
        "milieu" to setOf("middle", "mid"), "moyenne" to setOf("middle"),
        "ecarte" to setOf("fly", "flys", "crossover", "ecartes"),
        "ecartes" to setOf("fly", "flys", "crossover", "ecarte"),
        "fly" to setOf("ecarte"),
        "incline" to setOf("incline", "upper"), "decline" to setOf("decline"),
        "superieur" to setOf("upper", "incline"), "sup" to setOf("upper", "incline"),
        "inferieur" to setOf("lower", "decline"),
        "developpe" to setOf("press"), "couche" to setOf("bench"),
        "militaire" to setOf("military", "overhead", "shoulder press"),
        "tirage" to setOf("pulldown", "row", "pull"),
        "rowing" to setOf("row"),
        "traction" to setOf("pull-up", "pull up", "chin"),
        "tractions" to setOf("pull-up", "pull up", "chin"),
        "elevation" to setOf("raise"), "elevations" to setOf("raise"),
        "laterale" to setOf("lateral"), "laterales" to setOf("lateral"),
        "frontale" to setOf("front"), "oiseau" to setOf("reverse fly", "rear delt"),
        "souleve" to setOf("deadlift"), "terre" to setOf("deadlift"),
        "fentes" to setOf("lunge"), "fente" to setOf("lunge"),
        "presse" to setOf("press", "leg press"),
        "cuisses" to setOf("leg"), "mollets" to setOf("calf"),
        "extension" to setOf("extension"), "flexion" to setOf("curl"),
        "halteres" to setOf("dumbbell"), "haltere" to setOf("dumbbell"),
        "barre" to setOf("barbell", "bar"),
        "machine" to setOf("machine", "lever"),
        "debout" to setOf("standing"), "assis" to setOf("seated"),
        "allonge" to setOf("lying"), "unilateral" to setOf("one arm", "single"),
        "unilaterale" to setOf("one arm", "single"),
        // Mots de regroupement du visiteur -> langage du catalogue :
        "pecs" to setOf("chest", "pec"), "pectoraux" to setOf("chest", "pec"),
        "epaules" to setOf("shoulder"),
        "dos" to setOf("back", "row"),
        "biceps" to setOf("curl", "biceps"),
        "triceps" to setOf("triceps", "pushdown", "extension"),
        "abdos" to setOf("crunch", "abs"), "gainage" to setOf("plank"),
        "pompes" to setOf("push-up", "push up"),
        "dips" to setOf("dip"),
        "croise" to setOf("crossover", "cross"), "corde" to setOf("rope"),
    )

    /** Chaque mot significatif -> l'ensemble des mots qui peuvent l'exprimer. */
    fun words(normalizedQuery: String): List<Set<String>> {
        // Any run of other characters separates words, so "pull-up" becomes "pull" and "up"; an
        // empty query splits into one empty piece, which the length filter removes, giving an
        // empty list.
        return normalizedQuery.split(Regex("[^a-z0-9]+"))
            .filter { it.length >= 2 && it !in STOP }
            .map { w ->
                val base = SYN[w] ?: emptySet()
                // Only words longer than three letters lose a trailing "s": "pompes" adds "pompe",
                // while "dos" and "abs" stay as they are.
                val sing = if (w.endsWith("s") && w.length > 3) setOf(w.dropLast(1)) else emptySet()
                // For "ecartes" the group is {ecartes, fly, flys, crossover, ecarte}, with the
                // singular already among the synonyms and collapsed by the set.
                setOf(w) + base + sing
            }
    }
}
