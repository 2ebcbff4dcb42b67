package com.braretix.coachsante.ui.screens.experiments

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.experiments.Experiment
import com.braretix.coachsante.experiments.ExperimentResult
import com.braretix.coachsante.ui.screens.InlineInsight
import java.time.LocalDate

/**
 * Declared on LazyItemScope, so it can only be called from inside a lazy list item.
 */
@Composable
private fun LazyItemScope.insightItem(
    exp: Experiment,
    result: ExperimentResult,
    today: LocalDate,
    container: AppContainer,
    openChat: (String, String?) -> Unit,
) {
    // The pair's first value becomes the fallback text and its second the mantra shown by
    // InlineInsight.
    val fallback = fallbackInsight(exp, result, today)
    // For example, an experiment with id 7 gives "experiment:7".
    val conversationId = "experiment:${exp.id}"
    val facts = insightFacts(exp, result, today)
    // Keyed on the callback and the experiment, so the same lambda is kept across recompositions.
    val askCoach = remember(openChat, exp) {
        { prompt: String, brief: String? -> openChat("experience:${exp.id}", listOfNotNull(prompt, brief).joinToString("\n")) }
    }
    // The insight key is derived from the experiment id.
    InlineInsight(
        container = container,
        key = conversationId,
        title = "Expériences — ${exp.title}",
        facts = facts,
        fallback = fallback.first,
        mantra = fallback.second,
        openChat = askCoach,
    )
}
