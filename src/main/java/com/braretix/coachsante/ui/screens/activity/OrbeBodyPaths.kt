/*
 * Pairs each muscle part with one Compose Path built from its path-data strings; each list is
 * parsed on first read, then kept.
 */
package com.braretix.coachsante.ui.screens.activity

import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.vector.PathParser
import com.braretix.coachsante.ui.components.MuscleArt

/** Chemins Compose pré-parsés de chaque partie musculaire, construits à la première lecture. */
object OrbeBodyPaths {
    val front: List<Pair<MuscleArt.Part, Path>> by lazy { build(MuscleArt.FRONT) }
    val back: List<Pair<MuscleArt.Part, Path>> by lazy { build(MuscleArt.BACK) }

    private fun build(parts: List<MuscleArt.Part>): List<Pair<MuscleArt.Part, Path>> =
        parts.map { part ->
            val path = Path()
            // All strings append into one Path; a part with none gets an empty Path.
            part.d.forEach { d ->
                path.addPath(PathParser().parsePathString(d).toPath())
            }
            part to path
        }
}
