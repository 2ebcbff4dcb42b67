package com.braretix.coachsante.sport

/**
 * Sport taxonomy. [of] maps a free-text label onto a sport.
 * Order matters: the first matching keyword list wins; the indoor keywords only pick
 * between the indoor and outdoor variants of running and walking.
 */
enum class Sport(val label: String, val programmable: Boolean, val gps: Boolean) {
    RUN("Course extérieure", true, true),
    RUN_INDOOR("Course intérieure", true, false),
    SWIM("Natation", true, false),
    BIKE("Vélo", false, true),
    BOXING("Boxe", false, false),
    CLIMBING("Escalade", false, false),
    WRESTLING("Lutte", false, false),
    WALK("Marche extérieure", false, true),
    WALK_INDOOR("Marche intérieure", false, false),
    OTHER("Autre", false, false);

    /** Collapse indoor/outdoor variants into one comparison family; every other sport maps to itself. */
    val family: Sport
        get() = when (this) {
            RUN_INDOOR -> RUN
            WALK_INDOOR -> WALK
            else -> this
        }

    companion object {
        fun of(label: String?): Sport {
            // A null label becomes empty, matches no keyword and yields OTHER. Matching is by
            // substring, so "run" also matches inside "running".
            val l = (label ?: "").lowercase()
            // The indoor keywords only split running and walking into variants. An indoor swim or
            // ride keeps its plain sport.
            val indoor = listOf("intérieur", "interieur", "indoor", "tapis", "treadmill").any(l::contains)
            return when {
                // Running is tested first, so "trail walk" gives RUN. "Tapis de course" gives
                // RUN_INDOOR.
                listOf("course", "running", "run", "trail", "footing", "jogging").any(l::contains) ->
                    if (indoor) RUN_INDOOR else RUN
                listOf("natation", "nage", "swim", "piscine", "crawl").any(l::contains) -> SWIM
                listOf("vélo", "velo", "cycl", "bike", "biking", "vtt").any(l::contains) -> BIKE
                listOf("boxe", "boxing", "kick", "muay").any(l::contains) -> BOXING
                listOf("escalade", "climb", "bloc", "bouldering").any(l::contains) -> CLIMBING
                listOf("lutte", "wrestl", "grappling", "jjb", "judo", "jiu").any(l::contains) -> WRESTLING
                // Walking is tested last, so any earlier keyword in the same label takes
                // precedence.
                listOf("marche", "walk", "randonnée", "hiking", "rando").any(l::contains) ->
                    if (indoor) WALK_INDOOR else WALK
                else -> OTHER
            }
        }
    }
}
