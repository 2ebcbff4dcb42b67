/*
 * Converts each MuscleArt part's path strings into one Compose Path, parsing the front and back
 * sets only on first access and caching them.
 */
package com.braretix.coachsante.ui.components

import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.vector.PathParser

/** Chemins parsés depuis [MuscleArt]. Parsing paresseux. */
internal object MuscleArtPaths {
    private fun build(parts: List<MuscleArt.Part>): List<Pair<MuscleArt.Part, Path>> = parts.map { p ->
        val path = Path()
        // Several strings merge into a single path per part.
        p.d.forEach { path.addPath(PathParser().parsePathString(it).toPath()) }
        p to path
    }

    val front by lazy { build(MuscleArt.FRONT) }
    val back by lazy { build(MuscleArt.BACK) }

    fun of(front: Boolean) = if (front) this.front else this.back
}
