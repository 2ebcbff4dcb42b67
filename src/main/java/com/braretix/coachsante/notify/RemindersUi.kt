/*
 * Shows the scheduled reminders, read from the database, and lets the user delete one after
 * confirming. The list is collected from `Reminders.observe` with lifecycle awareness. Tapping a
 * row stores that reminder in `deleting`, which opens the dialog. Confirming rewrites the stored
 * list without that id and then reschedules the notifications.
 */
package com.braretix.coachsante.notify

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OrbeDialog
import com.braretix.coachsante.ui.orbe.OrbeRow
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.theme.Lucide
import kotlinx.coroutines.launch

/**
 * Liste des rappels programmés (cf. [Reminders]). L'utilisateur peut en
 * supprimer un ; il ne les crée PAS à la main ici : Halyn les programme en parlant (« tous les jours
 * à 22 h, rappelle-moi de poser mon téléphone »). D'où l'invite rappelant cette possibilité.
 */
@Composable
fun RemindersSection(container: AppContainer, modifier: Modifier = Modifier) {
    val space = container.space
    // Keyed on `space`, so the observed flow is rebuilt only when the container's space changes,
    // not on every recomposition. Until the first emission the list is empty, so the hint below
    // can show briefly.
    val reminders by remember(space) { Reminders.observe(container.db) }
        .collectAsStateWithLifecycle(initialValue = emptyList())
    val scope = rememberCoroutineScope()
    // The application context is captured because it is used inside a coroutine that can keep
    // running after this composable leaves.
    val context = LocalContext.current.applicationContext
    // Null means no dialog is open; a non-null value is the reminder waiting for confirmation.
    var deleting by remember { mutableStateOf<Reminder?>(null) }

    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        if (reminders.isEmpty()) {
            Text(
                "Demande à Halyn : « tous les jours à 22 h, rappelle-moi de poser mon téléphone ». " +
                    "Il programme la notification.",
                style = OType.caption,
            )
        }
        // The subtitle adds " · message" only for a non-blank message, so a blank message leaves
        // the schedule alone.
        reminders.forEach { reminder ->
            OrbeRow(
                title = reminder.title,
                icon = Lucide.alarmClock,
                accent = O.sleepSoft,
                subtitle = reminder.schedule() + reminder.message.takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty(),
                onClick = { deleting = reminder },
                trailing = { androidx.compose.material3.Icon(Lucide.x, null, Modifier.size(18.dp), tint = O.subtle) },
            )
        }
    }

    // On confirm, `deleting` is cleared at once while the launched coroutine goes on with the
    // deletion.
    deleting?.let { r ->
        OrbeDialog(
            onDismiss = { deleting = null },
            title = "Supprimer ce rappel ?",
            message = "« ${r.title} » — ${r.schedule()}",
            confirmLabel = "Supprimer",
            onConfirm = {
                scope.launch {
                    // The full list is read fresh and filtered by id, so every entry with that id
                    // is dropped. If none matches, the same list is saved again.
                    val all = Reminders.all(container.db).filterNot { it.id == r.id }
                    Reminders.save(container.db, all)
                    // Runs only after the save completes, and passes the removed id.
                    Reminders.rescheduleAll(context, container.db, removed = listOf(r.id))
                }
                deleting = null
            },
            destructive = true,
        )
    }
}
