package com.braretix.coachsante.ui.components

/**
 * Planche du corps, face et dos, en tracés SVG dans un repère de 1445 × 1375 (face à x 0–727,
 * dos à x 718–1445). Le dessin d'origine manque : chaque partie est un repère simple, un
 * rectangle plein à la place du muscle, assez pour colorier et cadrer chaque groupe.
 */
object MuscleArt {
    /** Partie du corps : ses tracés [d], son groupe (null = silhouette) et son côté (L, R ou C). */
    class Part(val d: List<String>, val group: MuscleGroup?, val side: Char)

    private fun p(group: MuscleGroup?, side: Char, x: Int, y: Int, w: Int, h: Int) =
        Part(listOf("M$x ${y}h${w}v${h}h-${w}z"), group, side)

    val FRONT: List<Part> = listOf(
        p(null, 'C', 313, 110, 100, 120),
        p(MuscleGroup.SHOULDERS, 'L', 213, 260, 70, 70), p(MuscleGroup.SHOULDERS, 'R', 443, 260, 70, 70),
        p(MuscleGroup.CHEST, 'L', 288, 270, 72, 110), p(MuscleGroup.CHEST, 'R', 366, 270, 72, 110),
        p(MuscleGroup.BICEPS, 'L', 193, 340, 55, 140), p(MuscleGroup.BICEPS, 'R', 478, 340, 55, 140),
        p(MuscleGroup.FOREARMS, 'L', 173, 490, 50, 170), p(MuscleGroup.FOREARMS, 'R', 503, 490, 50, 170),
        p(MuscleGroup.ABS, 'C', 313, 390, 100, 210),
        p(MuscleGroup.QUADS, 'L', 283, 640, 75, 280), p(MuscleGroup.QUADS, 'R', 368, 640, 75, 280),
        p(null, 'L', 288, 940, 65, 330), p(null, 'R', 373, 940, 65, 330),
    )

    val BACK: List<Part> = listOf(
        p(null, 'C', 1031, 110, 100, 120),
        p(MuscleGroup.TRAPS, 'C', 1011, 240, 140, 70),
        p(MuscleGroup.BACK, 'L', 991, 320, 85, 170), p(MuscleGroup.BACK, 'R', 1086, 320, 85, 170),
        p(MuscleGroup.LOWER_BACK, 'C', 1031, 500, 100, 110),
        p(MuscleGroup.TRICEPS, 'L', 911, 340, 55, 140), p(MuscleGroup.TRICEPS, 'R', 1196, 340, 55, 140),
        p(MuscleGroup.GLUTES, 'L', 1001, 620, 78, 110), p(MuscleGroup.GLUTES, 'R', 1083, 620, 78, 110),
        p(MuscleGroup.HAMSTRINGS, 'L', 1001, 740, 75, 200), p(MuscleGroup.HAMSTRINGS, 'R', 1086, 740, 75, 200),
        p(MuscleGroup.CALVES, 'L', 1006, 960, 65, 240), p(MuscleGroup.CALVES, 'R', 1091, 960, 65, 240),
    )
}
