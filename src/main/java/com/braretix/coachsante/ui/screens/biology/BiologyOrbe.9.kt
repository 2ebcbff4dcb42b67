package com.braretix.coachsante.ui.screens.biology

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.bio.BloodMarker
import com.braretix.coachsante.scoring.BioCategory
import com.braretix.coachsante.scoring.BioMarker
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbeGhostButton
import com.braretix.coachsante.ui.theme.Lucide
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * French month names, shared by the heading and the saved-test rows.
 */
private val longFmt = DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.FRENCH)

@Composable
private fun BloodRowOrbe(
    marker: BioMarker?,
    ui: BioUi,
    nav: BiologyNav,
) {
    // getValue throws if catRing has no entry for BLOOD.
    val (ring, icon) = catRing.getValue(BioCategory.BLOOD)
    // Counts over every marker type, not only those present in latestBlood.
    val freshCount = BloodMarker.entries.count { ui.bloodFresh(it) }
    val rowSub = when {
        ui.latestBlood.isEmpty() -> "Aucun bilan enregistré"
        else -> {
            // Plural only above one, so both 0 and 1 stay singular.
            val s = if (freshCount > 1) "s" else ""
            // The year suffix appears only when deltaYears is non-null; otherwise the line ends
            // after "à jour".
            val year = marker?.deltaYears?.let { " · ${signedYears(it)} an" }.orEmpty()
            "$freshCount marqueur$s sur 9 à jour$year"
        }
    }
    // Order matters: an empty history takes the neutral colour before the fresh-count test,
    // otherwise it would show the warning colour.
    val rowSubColor = when {
        ui.latestBlood.isEmpty() -> O.text3
        // Any count below 9 fresh markers, including zero, gets the warning tint.
        freshCount < 9           -> BioO.warnSoft
        else                     -> O.normalSoft
    }
    // Keyed "blood" so the expanded state survives configuration changes and process recreation.
    var expanded by rememberSaveable("blood") { mutableStateOf(false) }

    Column(modifier = Modifier.fillMaxWidth().animateContentSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 46.dp)
                .coachClickable { expanded = !expanded }.padding(start = 12.dp, top = 4.dp, end = 14.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically,
        ) {
            // The ring is dimmed whenever there is no deltaYears to show.
            MiniOrbe(
                fraction = ringFraction(marker?.deltaYears), ring = ring,
                icon = Lucide.testTube, iconTint = icon,
                dim = marker?.deltaYears == null,
            )
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("Sang", style = OType.bodyStrong)
                Text(rowSub, style = OType.small.copy(color = rowSubColor), maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // « Ajouter un bilan » : puce rose à droite de la ligne.
            Row(
                Modifier.height(30.dp).clip(RoundedCornerShape(50))
                    .background(BioO.pink.copy(alpha = 0.16f))
                    .border(1.dp, BioO.pink.copy(alpha = 0.35f), RoundedCornerShape(50))
                    .coachClickable { nav.bloodTest(null) }
                    .semantics(mergeDescendants = true) { contentDescription = "Ajouter un bilan sanguin" }
                    .padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Lucide.plus, null, Modifier.size(13.dp), tint = BioO.pinkSoft)
                Text("Bilan", style = OType.small.copy(color = BioO.pinkSoft, fontSize = 13.sp, fontWeight = FontWeight.SemiBold))
            }
            Icon(
                if (expanded) Lucide.chevronDown else Lucide.chevronRight,
                if (expanded) "Replier" else "Déplier", Modifier.size(16.dp), tint = O.text3,
            )
        }

        if (expanded) {
            Column(
                Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 14.dp),
                verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
            ) {
                // The heading depends on ui.now.blood existing; when it does but marker has no
                // value text, "—" stands in for the age.
                Text(
                    text = ui.now.blood?.let {
                        "Âge phénotypique ${marker?.valueText ?: "—"} · bilan du ${it.localDate.format(longFmt)}"
                    } ?: "Les 9 marqueurs d'un même bilan sont nécessaires pour l'âge phénotypique (PhenoAge).",
                    style = OType.small, modifier = Modifier.padding(top = 4.dp),
                )
                BloodMarker.entries.forEach { m ->
                    val rec = ui.latestBlood[m]
                    // A status is computed only when a record exists; a null status falls through
                    // to the grey colour and the "—" label below.
                    val st = rec?.let { m.status(it.second) }
                    // Each record is a pair of date and value, so when a value exists the unit
                    // slot shows its month and year instead of the unit.
                    OrbeMarkerTicks(
                        label = m.label, min = 0.0, max = m.scaleMax,
                        value = rec?.second, valueLabel = rec?.second?.let { F.n1(it) },
                        minLabel = "0", maxLabel = F.n0(m.scaleMax),
                        true,
                        status = st ?: "—",
                        unit = rec?.first?.format(DateTimeFormatter.ofPattern("MMM yy", Locale.FRENCH)) ?: m.unit,
                        color = if (st == null) O.text3 else if (st == "Normal") O.normal else O.warn,
                        hint = "Aucune valeur · plage ${F.n1(m.refLow)}–${F.n1(m.refHigh)} ${m.unit}",
                        onClick = { nav.bloodMarker(m.key) },
                        range = m.refLow..m.refHigh, inverted = true,
                    )
                }
                // Passing null to bloodTest opens a new test, as the header chip does; saved rows
                // pass their id.
                OrbeGhostButton(
                    "Ajouter un bilan sanguin", { nav.bloodTest(null) }, Modifier.fillMaxWidth().padding(top = 14.dp),
                    lead = Lucide.plus, height = 46.dp,
                )
                if (ui.tests.isNotEmpty()) {
                    Text("BILANS ENREGISTRÉS", style = OType.tileLabel, modifier = Modifier.padding(top = 14.dp, bottom = 2.dp))
                    // Newest test first.
                    ui.tests.sortedByDescending { it.date }.forEach { t ->
                        Row(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).coachClickable { nav.bloodTest(t.id) }.padding(vertical = 9.dp),
                            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start,
                        ) {
                            // Only the exact source "photo" gets the camera icon; any other value,
                            // including null, gets the pencil.
                            Icon(if (t.source == "photo") Lucide.camera else Lucide.pencil, null, Modifier.size(16.dp), tint = O.text2)
                            Spacer(Modifier.width(10.dp))
                            Text(
                                t.localDate.format(longFmt) + (t.lab?.let { " · $it" } ?: ""),
                                style = OType.body, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis,
                            )
                            // Number of values recorded in that test out of the 9 markers.
                            Text("${t.values.size}/9", style = OType.numberSmall.copy(fontSize = 13.sp, color = O.text2))
                            Icon(Lucide.chevronRight, null, Modifier.padding(start = 4.dp).size(16.dp), tint = O.text3)
                        }
                    }
                }
            }
        }
    }
}
