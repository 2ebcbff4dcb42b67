package com.braretix.coachsante.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.ai.IntelligenceThreads
import com.braretix.coachsante.data.db.KvEntity
import com.braretix.coachsante.work.Sleepless
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Orbe de nuit sans sommeil. La réponse est enregistrée pour le jour ; « insomnia » ouvre le fil,
 * toute autre réponse referme l'écran.
 */
@Composable
fun SleeplessScreen(
    container: AppContainer,
    choice: String,                      // "ask", ou la réponse figée si déjà répondue
    onDone: () -> Unit,
    onInsomnia: (String) -> Unit,
) {
    // Answers run on this scope, so their work is cancelled if the screen leaves composition.
    val scope = rememberCoroutineScope()

    // Réponse déjà connue : on n'affiche pas la question, on la traite directement.
    LaunchedEffect(choice) {
        // Keyed on choice, so each new stored answer is handled once without showing the question.
        if (choice != "ask") answer(scope, container, onInsomnia, onDone, choice)
    }
    // Stop before drawing the orb, so an already-known answer never shows the question again.
    if (choice != "ask") return

    SleeplessOrbe({ c -> answer(scope, container, onInsomnia, onDone, c) })
}

private fun answer(
    scope: CoroutineScope,
    container: AppContainer,
    onInsomnia: (String) -> Unit,
    onDone: () -> Unit,
    c: String,
) = scope.launch {
    // The date is taken when the answer is handled, so the answer and thread key use that day.
    val today = LocalDate.now()
    container.db.kv().put(KvEntity(Sleepless.answerKey(today), c))
    // Cancelled only after the answer is stored.
    Sleepless.cancel(container.app)
    // Only the exact value "insomnia" opens the thread; anything else closes the screen.
    if (c == "insomnia") {
        val id = IntelligenceThreads.seedNote(
            container.db, "sommeil",
            "Sommeil", "insomnia:$today",
            "Tu n'arrives pas à dormir ? Est-ce que tu as besoin d'aide pour t'endormir ?\n\n" +
                "Si oui, dis-moi en quelques mots ce qui se passe : ce qui te trotte dans la tête, ce que tu as fait ce soir (écrans, café, sport tardif, repas), comment tu te sens dans ton corps… Je t'aiderai à partir de là.",
        )
        onInsomnia(id)
    } else {
        onDone()
    }
}
