package com.braretix.coachsante.ui.screens.experiments

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.experiments.Experiment
import com.braretix.coachsante.experiments.ExperimentTemplate
import com.braretix.coachsante.experiments.ExperimentTemplates
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OrbeKicker
import com.braretix.coachsante.ui.orbe.OrbeSheet
import java.time.LocalDate

@Composable
private fun AdherenceStrip(e: Experiment, today: LocalDate) {
    // Un point par jour ; les jours après aujourd'hui ou après le dernier
    // jour restent sans valeur.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // One dot per planned day: with days = 14, i runs 0 to 13 and d runs from startDate to
        // startDate plus 13.
        for (i in 0 until e.days) {
            val d = e.startDate.plusDays(i.toLong())
            // A day past lastDay is treated like a day after today, so when lastDay falls before
            // the planned end the remaining dots stay empty.
            val future = d.isAfter(today) || d.isAfter(e.lastDay)
            // doneOn is called only for days up to today and lastDay; a null value marks a dot
            // with nothing to show yet.
            val v = if (future) null else e.doneOn(d)
            AdherenceDot(
                v,
                O.normal,
                O.stress.copy(alpha = 0.80f),
                if (future) O.w(0x14FFFFFF)
                else O.w(0x33FFFFFF),
                10.dp
            )
        }
    }
}

/**
 * Sheet de proposition d'expérience : la liste des templates + le libre.
 */
@Composable
private fun ProposeSheetOrbe(
    initial: String,
    hasActive: Boolean,
    onDismiss: () -> Unit,
    onStart: (String?, String, String, Int, Boolean) -> Unit
) {
    // rememberSaveable reads initial only on first composition and restores the saved choice after
    // recreation, so a later change of initial does not reset the selection.
    var key by rememberSaveable { mutableStateOf(initial) }
    var free by rememberSaveable { mutableStateOf("") }
    // The default of 14 matches one of the chips, and the lede re-reads days on each
    // recomposition, so its text follows the chip choice.
    var days by rememberSaveable { mutableStateOf(14) }
    var track by rememberSaveable { mutableStateOf(true) }
    val t = ExperimentTemplates.byKey(key)
    // A template found for key always wins over the free field, so typed free text is used only
    // while byKey returns null; trimming keeps surrounding spaces out of the title.
    val title = t?.title ?: free.trim()
    // ctaEnabled follows the trimmed title, so a whitespace-only free entry keeps the button
    // disabled; onStart then receives a null key and an empty description.
    OrbeSheet(
        onDismiss = onDismiss,
        title = "Proposer une expérience",
        lede = "Je compare la période d'expérience aux $days jours juste avant.",
        ctaLabel = "Commencer aujourd'hui",
        onCta = { onStart(t?.key, title, t?.description ?: "", days, track) },
        ctaEnabled = title.isNotBlank()
    ) {
        // Chips de durée.
        OrbeKicker("Durée")
        Row(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
            // Clicking a chip only sets days; exactly one chip looks selected while days is 7, 14
            // or 21.
            listOf(7, 14, 21).forEach { d ->
                val sel = days == d
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(18.dp))
                        .background(
                            if (sel) O.w(0x2BFFFFFF)
                                else O.w(0x14FFFFFF)
                        )
                        .border(
                            1.dp,
                            if (sel) O.w(0x66FFFFFF)
                                else O.w(0x29FFFFFF),
                            RoundedCornerShape(18.dp)
                        )
                        .clickable { days = d }
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                ) {
                    Text("$d j", color = if (sel) O.text else O.textDim, fontSize = 13.sp)
                }
            }
        }
        Spacer(Modifier.height(14.dp))

        OrbeKicker("Expérience")
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(14.dp))
                .background(O.w(0x08FFFFFF))
                .border(1.dp, O.w(0x1FFFFFFF), RoundedCornerShape(14.dp))
                .verticalScroll(rememberScrollState())
        ) {
            // Categories appear in enum declaration order, each with its templates in the order of
            // ExperimentTemplates.all.
            ExperimentTemplate.Category.values().forEach { cat ->
                val items = ExperimentTemplates.all.filter { it.category == cat }
                // return@forEach skips only this category, so an empty one gets no header and the
                // loop goes on.
                if (items.isEmpty()) return@forEach
                Text(
                    cat.label.uppercase(),
                    color = O.textDim,
                    fontSize = 9.sp,
                    letterSpacing = 2.sp,
                    modifier = Modifier.padding(start = 14.dp, end = 14.dp, top = 10.dp, bottom = 2.dp)
                )
                items.forEach { tpl ->
                    val sel = key == tpl.key
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(if (sel) Color.White.copy(alpha = 0.07f) else Color.Transparent)
                            .clickable { key = tpl.key }
                            .padding(horizontal = 14.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            tpl.title,
                            color = if (sel) O.text else O.textDim,
                            fontSize = 13.sp,
                            modifier = Modifier.weight(1f)
                        )
                        // defaultDays is only displayed here; choosing a template leaves days
                        // unchanged, and the duration sent to onStart always comes from the chips.
                        Text(
                            "${tpl.defaultDays} j",
                            color = O.textFaint,
                            fontSize = 10.sp
                        )
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
        }
        // Champ libre : utilisé quand aucun template n'est choisi.
        Spacer(Modifier.height(10.dp))
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .clip(RoundedCornerShape(14.dp))
                .background(O.w(0x08FFFFFF))
                .border(1.dp, O.w(0x1FFFFFFF), RoundedCornerShape(14.dp))
                .padding(horizontal = 12.dp, vertical = 10.dp)
        ) {
            Text("Libre", color = O.textDim, fontSize = 12.sp, modifier = Modifier.width(82.dp))
            OutlinedTextField(
                value = free,
                onValueChange = { free = it },
                singleLine = true,
                modifier = Modifier.weight(1f),
                textStyle = TextStyle(color = O.text, fontSize = 13.sp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = Color.Transparent,
                    unfocusedBorderColor = Color.Transparent,
                    cursorColor = O.w(0xFFFFFFFF),
                    focusedTextColor = O.text,
                    unfocusedTextColor = O.text
                )
            )
        }
        // Suivi automatique.
        Spacer(Modifier.height(10.dp))
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(O.w(0x08FFFFFF))
                .border(1.dp, O.w(0x1AFFFFFF), RoundedCornerShape(14.dp))
                .padding(horizontal = 14.dp, vertical = 10.dp)
        ) {
            Text(
                "Suivi automatique", color = O.text, fontSize = 13.sp,
                modifier = Modifier.weight(1f)
            )
            // track is passed as the last argument of onStart.
            com.braretix.coachsante.ui.components.ThemedSwitch(track, { track = it })
        }
    }
}
