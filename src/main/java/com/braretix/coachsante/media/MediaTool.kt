/*
 * Turns a text action into a media command and builds a French status sentence for the caller.
 * Recognised words go through MediaControl.send, and the current track is then read with
 * nowPlaying. A note is appended when notification access is missing, because the title is then
 * unknown and the command went out as a headset button.
 */
package com.braretix.coachsante.media

import android.content.Context

object MediaTool {

    fun run(context: Context, action: String): String {
        // Only these four words send a command. Any other string, including an empty one, just
        // reports status.
        val act = when (action) {
            "play" -> MediaControl.Action.PLAY
            "pause" -> MediaControl.Action.PAUSE
            "next" -> MediaControl.Action.NEXT
            "previous" -> MediaControl.Action.PREVIOUS
            else -> null
        }
        act?.let { MediaControl.send(context, it) }

        val np = MediaControl.nowPlaying(context)
        // Joins title and artist with a dash. Example: "Song" with no artist and no app label
        // gives "Song (musique)". If both are null, the blank result becomes null.
        val title = np?.let { listOfNotNull(it.title, it.artist).joinToString(" — ") }
            ?.takeIf { it.isNotBlank() }?.let { "$it (${np.app ?: "musique"})" }
        val access = if (MediaControl.hasAccess(context)) ""
        else " (Titre inconnu : l'accès « musique en séance » n'est pas accordé ; " +
            "la commande est envoyée comme un bouton de casque.)"

        return if (act == null) {
            val base = when {
                title != null -> "En cours : $title"
                // isMusicActive is consulted only when no title is known.
                MediaControl.isMusicActive(context) -> "De la musique joue."
                else -> "Aucune musique en cours."
            }
            base + access
        } else {
            "Commande « ${act.label} » envoyée." +
                (title?.let { " En cours : $it." } ?: "") + access
        }
    }
}
