/*
 * Builds the short post-workout message shown on the watch. write sends the session's summary
 * figures, its completed sets and today's recovery score to Claude's Haiku model. It falls back to
 * local when there is no API key, the call throws or the reply is blank.
 */
package com.braretix.coachsante.wear

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.ai.ClaudeClient
import com.braretix.coachsante.ai.ClaudeModel
import com.braretix.coachsante.link.WatchSummary
import com.braretix.coachsante.scoring.LogicalDay
import com.braretix.coachsante.strength.SetState
import com.braretix.coachsante.strength.WorkoutSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonArray

object SessionBubble {

    /** Bulle de secours locale, composée sans appel à Claude. */
    fun local(s: WatchSummary): String = buildString {
        append("Bien joué : ${s.sets} séries en ${s.minutes} min")
        // The volume is only shown when positive; grouping commas from %,d become spaces, so 12500
        // reads 12 500 when the locale groups with commas.
        if (s.volumeKg > 0) append(", ${"%,d".format(s.volumeKg).replace(',', ' ')} kg soulevés")
        append(". ")
        append(
            when {
                s.rpe == null -> "Pense à boire et à bien manger dans l'heure."
                s.rpe >= 9 -> "Séance très dure : vise une bonne nuit et une journée plus calme demain."
                s.rpe >= 7 -> "Belle intensité : récupère bien ce soir."
                s.rpe <= 4 -> "Séance légère : tu as de la marge pour pousser la prochaine fois."
                else -> "Intensité maîtrisée, continue comme ça."
            },
        )
    }

    /** Compose la bulle par Claude (résumé du journal de la séance), ou la bulle locale. */
    suspend fun write(c: AppContainer, done: WorkoutSession, s: WatchSummary): String = withContext(Dispatchers.IO) {
        val apiKey = c.apiKeys.get() ?: return@withContext local(s)

        // Only DONE sets are listed, each as reps (seconds when reps is null) × weight (0.0 when
        // null), e.g. "Squat : 5×100.0, 5×100.0".
        val journal = done.exercises.joinToString("\n") { ex ->
            val sets = ex.sets.filter { it.state == SetState.DONE }
                .joinToString(", ") { "${it.reps ?: it.seconds}×${it.weight ?: 0.0}" }
            "${ex.name} : $sets"
        }
        val today = c.health.state.value.score(LogicalDay.today())

        val system = "Tu es Halyn, coach santé et musculation. Tu écris une bulle pour l'écran d'une montre, " +
            "en français, tutoiement : deux phrases courtes (180 caractères au plus en tout), concrètes, " +
            "sur la séance qui vient de finir (ce qui était bien, un conseil pour la suite). Pas d'emoji, pas de titre."
        val user = buildString {
            append("Séance « ${s.name} » : ${s.minutes} min, ${s.sets} séries, ${s.volumeKg} kg de volume, ")
            append("intensité ressentie ${s.rpe ?: "?"}/10")
            // today may be null for a day with no score, and then the recovery clause is omitted.
            if (today?.recovery != null) append(", récupération du jour ${today.recovery}/100")
            append(".\n$journal")
        }
        val model = ClaudeModel.HAIKU
        val (body, betas) = ClaudeClient.baseBody(
            model,
            200,
            "low",
            ClaudeClient.cachedSystem(system),
            buildJsonArray { add(ClaudeClient.userText(user)) },
        )
        // Any exception from the request yields the local message instead.
        val msg = runCatching { c.claude.create(apiKey, body, betas) }.getOrNull()
            ?: return@withContext local(s)
        // A failure while recording usage is swallowed so the reply is still returned.
        runCatching { c.space.usage.record("montre", model, msg.usage) }
        // The reply is trimmed and cut to 260 characters.
        msg.text.trim().take(260).ifBlank { local(s) }
    }
}
