/*
 * Provides the two bottom sheets for the user's state: one picks a health status with an optional
 * injured area and end day, the other confirms a time-zone change as leaving or returning. Both
 * keep the user's choices in remembered local state and only hand them to the caller's callbacks
 * on confirm. A nested date picker sheet is opened with a boolean flag and writes its result back
 * into that state. statusEndMs turns the chosen day into the millisecond value passed to onSave.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.data.PendingZone
import com.braretix.coachsante.data.TimeLabels
import com.braretix.coachsante.data.TravelState
import com.braretix.coachsante.scoring.InjuryArea
import com.braretix.coachsante.scoring.StatusKind
import com.braretix.coachsante.scoring.StatusPeriod
import com.braretix.coachsante.ui.components.OrbeDatePickerSheet
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbeSheet
import com.braretix.coachsante.ui.orbe.OrbeSwitch
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Full French weekday, day number and month name, used for the end and return dates shown on both
 * sheets.
 */
private val endFmt = DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.FRENCH)

/** Fin d'un statut : la fin du jour choisi, en millisecondes. */
internal fun statusEndMs(day: LocalDate, zone: ZoneId = ZoneId.systemDefault()): Long =
    day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() - 1

/**
 * Choix du statut : actif, malade, blessé (avec la zone) ou en pause, et une date de fin
 * facultative. « Actif » n'a ni zone ni fin.
 */
@Composable
fun OrbeStatusSheet(current: StatusPeriod?, onSave: (StatusKind, InjuryArea?, Long?) -> Unit, onDismiss: () -> Unit) {
    // The sheet starts from the current status kind and area, or from ACTIVE with no area; the end
    // date always starts empty.
    var kind by remember { mutableStateOf(current?.kind ?: StatusKind.ACTIVE) }
    var area by remember { mutableStateOf(current?.area) }
    var until by remember { mutableStateOf<LocalDate?>(null) }
    var picking by remember { mutableStateOf(false) }
    OrbeSheet(
        onDismiss = onDismiss,
        title = "Ton état",
        subtitle = "Halyn adapte tes scores et ses conseils",
        confirm = "Enregistrer",
        confirmEnabled = kind != StatusKind.INJURED || area != null,
        onConfirm = {
            val active = kind == StatusKind.ACTIVE
            onSave(kind, if (kind == StatusKind.INJURED) area else null, if (active) null else until?.let { statusEndMs(it) })
            onDismiss()
        },
    ) {
        RgGroup {
            StatusKind.entries.forEachIndexed { i, k ->
                if (i > 0) RgDivider()
                RgRow(
                    k.label, subtitle = k.description, icon = k.icon(), tint = k.color(), chevron = false,
                    onClick = { kind = k },
                    trailing = { OrbeSwitch(kind == k, { if (it) kind = k }) },
                )
            }
        }
        if (kind == StatusKind.INJURED) {
            RgSection("Où ?")
            FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                InjuryArea.entries.forEach { a -> RgChip(a.label, selected = area == a, onClick = { area = a }) }
            }
        }
        if (kind != StatusKind.ACTIVE) {
            RgGroup {
                RgRow(
                    "Jusqu'à", subtitle = until?.format(endFmt) ?: "Sans date de fin",
                    onClick = { picking = true },
                )
            }
        }
    }
    if (picking) {
        OrbeDatePickerSheet(
            title = "Jusqu'à quel jour ?",
            initial = until ?: LocalDate.now().plusDays(2),
            onPick = { until = it; picking = false },
            onDismiss = { picking = false },
            min = LocalDate.now(),
        )
    }
}

/**
 * Changement de fuseau : au départ, garder le rythme de la maison ou passer à l'heure locale
 * jusqu'à une date ; au retour, signaler une convalescence éventuelle.
 */
@Composable
fun OrbeZoneSheet(
    pending: PendingZone,
    travel: TravelState,
    paused: Boolean,
    onAway: (paused: Boolean, until: LocalDate) -> Unit,
    onReturn: (convalescent: Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    // ZoneId.of throws on an unknown id; in that case the raw id is shown instead of a city name.
    val city = runCatching { TimeLabels.city(ZoneId.of(pending.zoneId)) }.getOrDefault(pending.zoneId)
    // The return sheet ends with an early return, so its remembered state and the away sheet's
    // state never share positions.
    if (pending.kind == PendingZone.Kind.RETURN) {
        var convalescent by remember { mutableStateOf(false) }
        OrbeSheet(
            onDismiss = onDismiss,
            title = "De retour à ${travel.homeLabel}",
            subtitle = "Halyn revient à ton heure habituelle",
            confirm = "C'est noté",
            onConfirm = { onReturn(convalescent) },
        ) {
            RgGroup {
                RgRow("Je rentre fatigué ou malade", subtitle = "Reprise en douceur les prochains jours", chevron = false) {
                    OrbeSwitch(convalescent, { convalescent = it })
                }
            }
        }
        return
    }
    var pause by remember { mutableStateOf(paused) }
    // The away sheet starts with pause set to the caller's value and a return set one week from
    // today.
    var until by remember { mutableStateOf(LocalDate.now().plusDays(7)) }
    var picking by remember { mutableStateOf(false) }
    OrbeSheet(
        onDismiss = onDismiss,
        title = "Nouveau fuseau : $city",
        subtitle = "Décalage de ${if (pending.offsetMin < 0) "-" else ""}${Math.abs(pending.offsetMin) / 60} h${(Math.abs(pending.offsetMin) % 60).let { if (it > 0) " $it" else "" }} avec UTC",
        confirm = "Je suis en voyage",
        onConfirm = { onAway(pause, until) },
    ) {
        RgGroup {
            RgRow("Retour prévu", subtitle = until.format(endFmt), onClick = { picking = true })
            RgDivider()
            RgRow("Mettre les séances en pause", subtitle = "Pas de séance attendue pendant le voyage", chevron = false) {
                OrbeSwitch(pause, { pause = it })
            }
        }
        Text("Tu pourras changer d'avis depuis Réglages › Voyages et fuseaux.", style = OType.caption)
    }
    if (picking) {
        OrbeDatePickerSheet(
            title = "Retour prévu le",
            initial = until,
            onPick = { until = it; picking = false },
            onDismiss = { picking = false },
            min = LocalDate.now(),
        )
    }
}
