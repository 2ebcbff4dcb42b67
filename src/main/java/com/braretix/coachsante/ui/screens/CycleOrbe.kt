/*
 * Shows a menstrual-cycle card, and only when cycle tracking is on in the profile settings. It
 * observes journal entries from the last 400 days and reduces them to the set of dates with a
 * positive "lib_period" value. It passes that set and today to Cycle.info, which drives the gauge,
 * the phase and the next-period estimate. The button writes today's "lib_period" value through
 * journal.set on the container scope. The card picks up that change only through the observed
 * entries.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.journal.Cycle
import com.braretix.coachsante.journal.CyclePhase
import com.braretix.coachsante.scoring.LogicalDay
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbeGauge
import com.braretix.coachsante.ui.orbe.OrbeGhostButton
import com.braretix.coachsante.ui.orbe.OrbePlate
import com.braretix.coachsante.ui.theme.Lucide

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlinx.coroutines.launch

/**
 * Uses the French locale, so the weekday and month names in the estimate line are French and
 * written in full.
 */
private val cycleFmt = DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.FRENCH)

/**
 * This is a getter, so O.accent is called again on each read rather than cached.
 */
private val cycleRose: Color
    get() = O.accent(0xFFFF8FB1)

/**
 * Holds the two gradient colours of the gauge ring; it is also a getter that rebuilds the list on
 * each read.
 */
private val cycleRing: List<Color>
    get() = listOf(
        O.accent(0xFFFF8FB1),
        O.accent(0xFFC9B6FF),
    )

/**
 * Carte « Cycle » dédiée : masquée si le suivi du cycle n'est pas activé dans le profil.
 */
@Composable
fun CyclePlate(
    container: AppContainer,
    modifier: Modifier = Modifier,
    onOpen: (() -> Unit)? = null,
) {
    // Starts as null until settings emit, so the card stays hidden until the first value arrives.
    val settings by container.settings.settings.collectAsStateWithLifecycle(null)
    // The "!= true" check hides the card when the settings or the profile are null, as well as
    // when tracking is off.
    if (settings?.profile?.cycleTracking != true) return

    val today = LogicalDay.today()
    // Keyed only on container.space, so the 400-day window start is computed once per space and
    // not again when today changes.
    val entries by remember(container.space) {
        container.space.journal.observeEntries(today.minusDays(400))
    }.collectAsStateWithLifecycle(emptyList())
    // Entries with a value of zero or below are dropped, dates that fail to parse are skipped
    // silently, and the Set merges several entries on the same date.
    val days = remember(entries) {
        entries
            .filter { it.defId == "lib_period" && it.value > 0 }
            .mapNotNull { runCatching { LocalDate.parse(it.date) }.getOrNull() }
            .toSet()
    }
    // Cycle.info can return null; that case shows the prompt text instead of the gauge.
    val info = remember(days, today) { Cycle.info(days, today) }
    // This flag sets the button label, icon, tint and the value the button writes.
    val on = today in days

    OrbePlate(modifier = modifier, onClick = onOpen, tint = cycleRose, spacing = 10.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Lucide.droplet, null, Modifier.size(16.dp), tint = cycleRose)
            Spacer(Modifier.width(6.dp))
            Text("Cycle", style = OType.sectionSmall, modifier = Modifier.weight(1f))
            // When the length is not personal, the card shows a fixed 28-day assumption instead of
            // the measured average.
            if (info != null) Text(
                if (info.personal) "Cycle moyen ${info.avgLength} j" else "28 j supposés",
                style = OType.small.copy(color = O.text3),
            )
            if (onOpen != null) Icon(Lucide.chevronRight, "Ouvrir ton cycle", Modifier.padding(start = 4.dp).size(16.dp), tint = O.text3)
        }
        if (info == null) {
            Text("Note le premier jour de tes prochaines règles : je calcule ton cycle à partir de là.", style = OType.small)
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The fill is day divided by average length: day 7 of 28 gives 0.25, and day 35 of
                // 28 gives 1.25, clamped to 1.
                OrbeGauge(
                    value = (info.day.toFloat() / info.avgLength).coerceIn(0f, 1f),
                    colors = cycleRing,
                    modifier = Modifier.semantics { contentDescription = "Jour ${info.day} du cycle" },
                    size = 70.dp,
                    stroke = 6.dp,
                    animated = false,
                    glow = false,
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("J${info.day}", style = OType.numberSmall)
                    }
                }
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(
                        info.phase.label,
                        style = OType.section.copy(
                            color = if (info.phase == CyclePhase.MENSTRUAL) cycleRose else O.text,
                        ),
                    )
                    val nextIn = info.daysUntilNext(today)
                    Text(
                        when {
                            info.phase == CyclePhase.MENSTRUAL -> "Règles en cours"
                            nextIn <= 0 -> "Règles attendues maintenant"
                            nextIn == 1L -> "Règles estimées demain"
                            else -> "Règles estimées dans $nextIn jours (${cycleFmt.format(info.nextStart)})"
                        },
                        style = OType.small,
                    )
                }
            }
            Text(info.phase.note, style = OType.small.copy(color = O.text2))
        }
        // Writes 0 when today is marked and 1 otherwise; the positive-value filter above then
        // treats 0 as removed.
        OrbeGhostButton(
            text = if (on) "Règles aujourd'hui · retirer" else "Règles aujourd'hui",
            onClick = {
                container.scope.launch { container.space.journal.set(today, "lib_period", if (on) 0 else 1) }
            },
            modifier = Modifier.fillMaxWidth(),
            leading = if (on) Lucide.check else Lucide.plus,
            tint = if (on) cycleRose else O.text,
            height = 44.dp,
        )
        Text(
            "Estimation à partir de tes règles notées, pas une méthode de contraception.",
            style = OType.micro.copy(color = O.text3),
        )
    }
}
