package com.braretix.coachsante.ui.screens.experiments

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.experiments.ExperimentTemplates
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbeChip
import com.braretix.coachsante.ui.orbe.OrbePrimaryButton
import com.braretix.coachsante.ui.orbe.OrbeSheet
import com.braretix.coachsante.ui.orbe.OrbeSwitch
import com.braretix.coachsante.ui.theme.Lucide

/** Lance une expérience depuis un template (pré-remplissage) ou libre. */
@Composable
private fun ProposeSheetOrbe(hasActive: Boolean, onClose: () -> Unit) {
    val ui = LocalCoachSanteUi.current
    var key by rememberSaveable { mutableStateOf<String?>(null) }
    var days by rememberSaveable { mutableStateOf(7) }
    var free by rememberSaveable { mutableStateOf("") }
    var track by rememberSaveable { mutableStateOf(true) }
    // This is null whenever "Autre…" is selected, which makes the launch use the free text
    // instead.
    val t = key?.let(ExperimentTemplates::get)
    // A template alone is enough; free text must contain a non-space character, so whitespace-only
    // input keeps the button disabled. Free text typed before picking a template stays in state
    // but is not passed on, because only a missing template sends it.
    val canSave = (t != null) || free.trim().isNotEmpty()
    OrbeSheet(
        onClose,
        "Lancer une expérience",
        footer = {
            OrbePrimaryButton(
                text = if (canSave) "Lancer · $days jours →" else "Décris ton test ci-dessus",
                onClick = {
                    ui.startExperiment(t, days, if (t == null) free else null, track)
                    onClose()
                },
                enabled = canSave,
                modifier = Modifier.fillMaxWidth(),
            )
        },
    ) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            ExperimentTemplates.ALL.forEach { template ->
                OrbeChip(template.title, key == template.key, { key = template.key }, icon = templateIcon(template.key))
            }
            // This chip is selected whenever key is null, including the initial state, so the
            // sheet opens in free-text mode.
            OrbeChip("Autre…", key == null, { key = null }, icon = Lucide.Pencil)
        }
        if (key == null) {
            // Saisie libre, limitée à 80 caractères
            val shape = RoundedCornerShape(16.dp)
            // The 80-character cap is applied in onValueChange, so pasted text is truncated too.
            BasicTextField(
                value = free,
                onValueChange = { free = it.take(80) },
                modifier = Modifier.fillMaxWidth().height(50.dp),
                textStyle = OType.body.copy(color = O.text),
                singleLine = true,
                cursorBrush = SolidColor(O.energy),
                decorationBox = { inner ->
                    Box(
                        Modifier
                            .fillMaxSize()
                            .clip(shape)
                            .background(O.w(0x0AFFFFFF))
                            .border(1.dp, O.w(0x24FFFFFF), shape)
                            .padding(horizontal = 14.dp),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        // The placeholder shows only while the value is empty; a single space
                        // hides it.
                        if (free.isEmpty()) {
                            Text("Ce que tu veux tester", style = OType.body.copy(color = O.text3))
                        }
                        inner()
                    }
                },
            )
        } else {
            // If the key resolves to no template, nothing is shown here.
            t?.let { Text(it.description, style = OType.caption) }
        }
        Text("DURÉE", style = OType.tileLabel.copy(color = O.text3))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ExperimentTemplates.DURATIONS.forEach { d ->
                OrbeChip("$d jours", days == d, { days = d })
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight lets the text take the remaining width, which keeps the switch at the end
            // of the row.
            Column(Modifier.weight(1f)) {
                Text("Suivi quotidien", style = OType.bodyStrong)
                Text(
                    "Je te demande chaque jour si c'est fait ; les jours « non » sont écartés du calcul.",
                    style = OType.small,
                )
            }
            Spacer(Modifier.width(10.dp))
            OrbeSwitch(track, { track = it })
        }
        // This only warns the user; the sheet itself does not stop the running experiment.
        if (hasActive) {
            Text(
                "L'expérience en cours sera arrêtée : une seule à la fois, pour savoir ce qui agit.",
                style = OType.small.copy(color = O.warn),
            )
        }
    }
}
