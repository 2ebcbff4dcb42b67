@file:JvmName("PersonaVoiceKt")

package com.braretix.coachsante.notify

private const val NOT_DIAG = "Ce n'est pas un diagnostic."

/** Formate [e] avec [fmt], ou "" s'il est absent. */
internal fun early(e: String?, fmt: (String) -> String): String =
    e?.let(fmt) ?: ""

/** Ligne de marqueurs — vide si absente ou blanche. */
internal fun markersLine(m: String?): String =
    m?.takeIf(String::isNotBlank)?.let { "Par rapport à ta normale : $it. " } ?: ""

/** Choix stable d'un élément par index, modulo la taille de la liste. */
internal fun <T> pick(list: List<T>, i: Int) = list[Math.floorMod(i, list.size)]

/**
 * Aperçu texte d'une réponse IA pour le corps d'une notification : les blocs
 * [[…]] et les marques Markdown sortent, le texte trop long est coupé au
 * dernier mot avant [max] et suivi d'une ellipse.
 */
fun replyPreview(text: String, max: Int = 140): String {
    // The pattern may span newlines, so a [[…]] block split over several lines is still removed.
    val body = text.replace(Regex("\\[\\[[^\\]]*\\]\\]"), "")
        .lines().map { it.trim() }.filter { it.isNotBlank() }
        // On saute les lignes-titre markdown ; s'il n'y a que des titres, on garde tout.
        .let { l -> l.filter { !it.startsWith("#") }.ifEmpty { l } }
        .joinToString(" ")
        .replace(Regex("[#*_`>|]"), "")
        .replace(Regex("\\s+"), " ").trim()
    // Text that fits is returned as is, with no ellipsis.
    if (body.length <= max) return body
    // With max 10, "bonjour tout" gives "bonjour…". If there is no space, the cut falls hard at
    // max characters.
    val cut = body.take(max).substringBeforeLast(' ').trimEnd(',', ';', ':', ' ')
    return "$cut…"
}
