/*
 * Turns follow-up schedules into French text and computes when each one next runs, draws a folder
 * icon on a Canvas, and provides screen entry points that pass their arguments straight to the
 * matching Orbe composables. A schedule stores its time as minutes since midnight and its weekdays
 * as ISO numbers (1 = Monday … 7 = Sunday). nextLabel relies on nextRun and turns the time left
 * into a countdown phrase.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.points.FollowUp
import com.braretix.coachsante.ui.orbe.O
import java.time.DayOfWeek
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale

const val KEY_FILES_BANNER = "orbe_files_banner_hidden"

/** Résumé naturel d'une programmation. */
fun scheduleLabel(f: FollowUp): String {
    // minute counts minutes since midnight, so 545 becomes "09:05".
    val time = "%02d:%02d".format(f.minute / 60, f.minute % 60)
    // Matches the whole day set exactly, so {1,3} falls through to the list branch and gives "Le
    // lundi, mercredi".
    val days = when (f.days) {
        (1..7).toSet() -> "Chaque jour"
        (1..5).toSet() -> "En semaine"
        setOf(6, 7) -> "Le week-end"
        else -> "Le " + f.days.sorted().joinToString(", ") {
            DayOfWeek.of(it).getDisplayName(TextStyle.FULL, Locale.FRENCH)
        }
    }
    // Relative triggers show their delay in minutes when under 60, and "1 h" otherwise. Any other
    // trigger uses the clock time, e.g. "à 09:05".
    val whenText = when (f.trigger) {
        "after_activity" -> (if (f.delayMin < 60) "${f.delayMin} min" else "1 h") + " après chaque activité"
        "after_wake" -> (if (f.delayMin < 60) "${f.delayMin} min" else "1 h") + " après le réveil"
        else -> "à $time"
    }
    // The repeat suffix is shown only when the schedule skips weeks and does not cover every day.
    val freq = if (f.everyWeeks > 1 && f.days.size < 7) " · toutes les ${f.everyWeeks} semaines" else ""
    // endDate is an ISO-8601 string read by LocalDate.parse. A malformed value throws
    // DateTimeParseException.
    val until = f.endDate?.let {
        " · jusqu'au ${LocalDate.parse(it).format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.FRENCH))}"
    } ?: ""
    return "$days $whenText$freq$until"
}

/** Prochaine exécution d'une programmation à partir d'un instant donné. */
fun nextRun(f: FollowUp, now: LocalDateTime = LocalDateTime.now()): LocalDateTime? {
    if (!f.enabled || f.days.isEmpty()) return null
    val end = f.endDate?.let { LocalDate.parse(it) }
    // Checks today and the next eight days. Today's slot counts only if it is still ahead of now,
    // so a slot that has passed and runs on just that weekday is found seven days later.
    for (offset in 0L..8L) {
        val d = now.toLocalDate().plusDays(offset)
        // The end date itself still counts. The scan stops at the first day after it.
        if (end != null && d.isAfter(end)) break
        if (d.dayOfWeek.value in f.days) {
            val at = d.atStartOfDay().plusMinutes(f.minute.toLong())
            if (at.isAfter(now)) return at
        }
    }
    return null
}

/** Prochaine exécution formatée (« Prochainement dans 42 min »). */
fun nextLabel(f: FollowUp): String {
    // A null result for an enabled schedule means its end date has passed, so it shows "Terminé".
    val n = nextRun(f) ?: return if (f.enabled) "Terminé" else "En pause"
    val d = Duration.between(LocalDateTime.now(), n)
    return when {
        // coerceAtLeast(1) shows a run less than a minute away as "1 min". For 90 minutes,
        // toHours() is 1, which gives "1 heure".
        d.toMinutes() < 60 -> "Prochainement dans ${d.toMinutes().coerceAtLeast(1)} min"
        d.toHours() < 24 -> "Prochainement dans ${d.toHours()} heure${if (d.toHours() > 1) "s" else ""}"
        else -> "Prochainement le " + n.format(DateTimeFormatter.ofPattern("EEEE d MMM", Locale.FRENCH))
    }
}

/**
 * Calls FollowUpsOrbe with the same arguments and nothing else.
 */
@Composable
fun FollowUpsScreen(
    container: AppContainer,
    onBack: () -> Unit,
    onCreate: () -> Unit,
    onEdit: (String) -> Unit,
) {
    FollowUpsOrbe(container, onBack, onCreate, onEdit)
}

@Composable
fun FollowUpEditScreen(container: AppContainer, id: String?, onBack: () -> Unit) {
    FollowUpEditOrbe(container, id, onBack)
}

/** Icône dossier dessinée en Compose. */
@Composable
fun FolderIcon(modifier: Modifier) {
    // Every shape is sized as a fraction of the canvas. They are painted in order: tab, back
    // panel, white sheet, then the gradient front that covers the sheet's lower part.
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        drawRoundRect(
            color = O.accent(Color(0xFF7F95E8)),
            topLeft = Offset(0f, h * 0.08f),
            size = Size(w * 0.46f, h * 0.30f),
            cornerRadius = CornerRadius(w * 0.08f),
        )
        drawRoundRect(
            color = O.accent(Color(0xFF7F95E8)),
            topLeft = Offset(0f, h * 0.18f),
            size = Size(w, h * 0.82f),
            cornerRadius = CornerRadius(w * 0.10f),
        )
        drawRoundRect(
            color = Color.White.copy(alpha = 0.92f),
            topLeft = Offset(w * 0.06f, h * 0.24f),
            size = Size(w * 0.88f, h * 0.20f),
            cornerRadius = CornerRadius(w * 0.06f),
        )
        drawRoundRect(
            brush = Brush.verticalGradient(
                listOf(O.accent(Color(0xFFA9BCFF)), O.accent(Color(0xFF8DA3F5))),
                startY = h * 0.32f,
                endY = h,
            ),
            topLeft = Offset(0f, h * 0.32f),
            size = Size(w, h * 0.68f),
            cornerRadius = CornerRadius(w * 0.10f),
        )
    }
}

@Composable
fun FilesScreen(container: AppContainer, onBack: () -> Unit, onOpen: (String) -> Unit) {
    FilesOrbe(container, onBack, onOpen)
}

@Composable
fun FileViewerScreen(container: AppContainer, id: String, onBack: () -> Unit) {
    FileViewerOrbe(container, id, onBack)
}

/**
 * Defaulted callbacks let callers leave out the device, program and Halyn actions, which then do
 * nothing.
 */
@Composable
fun HealthRecordsScreen(
    container: AppContainer,
    onBack: () -> Unit,
    onBlood: (String) -> Unit,
    onProfile: () -> Unit,
    onSources: () -> Unit,
    onDevices: () -> Unit = {},
    onProgram: (String?) -> Unit = {},
    onAskHalyn: (String) -> Unit = {},
) {
    HealthRecordsOrbe(container, onBack, onBlood, onProfile, onSources, onDevices, onProgram, onAskHalyn)
}
