package com.braretix.coachsante.ui.screens.biology

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.bio.BloodMarker
import com.braretix.coachsante.scoring.BioCategory
import com.braretix.coachsante.scoring.BioMarker
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.components.Atmosphere
import com.braretix.coachsante.ui.components.GlassIntensity
import com.braretix.coachsante.ui.components.StrokePlate
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbePage
import com.braretix.coachsante.ui.orbe.OrbePageTitle
import com.braretix.coachsante.ui.orbe.OrbePlate
import com.braretix.coachsante.ui.orbe.OrbeSectionHeader
import com.braretix.coachsante.ui.orbe.OrbeTopBar
import com.braretix.coachsante.ui.orbe.OrbeTopButton
import com.braretix.coachsante.ui.orbe.ocon
import com.braretix.coachsante.ui.theme.sora

import java.time.format.DateTimeFormatter
import java.util.Locale

private val shortFmt = java.time.format.DateTimeFormatter.ofPattern("d MMM", java.util.Locale.FRENCH)
private val dayFmt = DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.FRENCH)
/**
 * Formats dates on blood lines with French abbreviated month names.
 */
private val mFmt = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.FRENCH)

/**
 * A null deltaYears means the marker has no measurement at all, so MISSING is checked before the
 * fresh flag and such a marker can never show as fresh or old.
 */
private fun freshOf(m: BioMarker): Fresh = when {
    m.deltaYears == null -> Fresh.MISSING
    m.fresh -> Fresh.FRESH
    else -> Fresh.OLD
}

@Composable
fun BiologyConfidenceOrbe(
    container: AppContainer,
    onBack: () -> Unit,
    onAddBlood: () -> Unit,
    onBloodMarker: (String) -> Unit,
) {
    val ui = rememberBioUi(container)
    val result = ui.bio
    // Until a bio result exists, the gauge shows zero confidence rather than a blank.
    val confidence = result?.confidence ?: 0
    // Count of up-to-date biomarkers and the total tracked; both feed the headline and the
    // missing-data plate.
    val (fresh, total) = ui.upToDate
    var info by remember { mutableStateOf(false) }
    val markers = result?.markers ?: emptyList()

    OrbePage(
        atmosphere = Atmosphere.AUBE,
        headerHeight = 340.dp,
        contentTopPadding = 0.dp,
        header = {
            OrbeTopBar(onBack = onBack, right = {
                OrbeTopButton(
                    glyph = ocon({ Icon(Icons.Filled.HelpOutline, null, tint = BioO.text, modifier = it) })
                ) { info = true }
            }) {
                OrbePageTitle("Détail confiance", "Sommeil · activité · cardio · sang. La certitude de ton âge estimé, automesurée.")
            }
        },
    ) {
        item("gauge") {
            ConfidenceOrbe(
                confidence = confidence,
            )
        }
        item("count") {
            Text(
                text = buildAnnotatedString {
                    withStyle(SpanStyle(color = O.text, fontWeight = FontWeight.SemiBold, fontFamily = sora)) {
                        append("$fresh sur $total")
                    }
                    append(" biomarqueurs à jour")
                },
                style = OType.body.copy(color = BioO.lilac, fontSize = 14.sp, textAlign = TextAlign.Center),
                modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
            )
        }

        item("info") {
            // The explanation panel only appears after the help button in the top bar sets info.
            AnimatedVisibility(visible = info) {
                StrokePlate(
                    modifier = Modifier.fillMaxWidth(),
                    glow = null,
                    intensity = GlassIntensity.Regular,
                ) {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text("COMMENT ON MESURE TA CERTITUDE", style = OType.caption.copy(color = BioO.violet))
                        Text("Plus tu synchronises de sources et maintiens tes mesures à jour, plus ton âge biologique est précis. Connecte Apple Health puis Samsung Health pour combler les lacunes sommeil / activité, et ajoute une prise de sang récente.",
                            style = OType.caption.copy(color = BioO.lilac, lineHeight = 17.sp))
                    }
                }
            }
        }

        // Missing-data plate
        item("missing") {
            Box(Modifier.padding(top = 14.dp)) {
                BloodNeedPlate(ui = ui, fresh = fresh, total = total, onAdd = onAddBlood)
            }
        }

        item("fam-h") { OrbeSectionHeader("FAMILLES DE DONNÉES", "CERTITUDE PAR SOURCE") }
        item("fam") {
            OrbePlate(
                modifier = Modifier.fullBleed(4.dp),
                corner = 26.dp,
                contentPadding = PaddingValues(vertical = 4.dp),
                spacing = 0.dp,
                content = {
                val order = listOf(BioCategory.SLEEP, BioCategory.ACTIVITY, BioCategory.CARDIO, BioCategory.LIFESTYLE)
                order.forEachIndexed { idx, cat ->
                    if (idx > 0) BioDivider(16.dp, 14.dp, BioO.divider)
                    // Each family shows only the markers of its category; a category with no
                    // markers renders an empty row list.
                    val ms = markers.filter { it.category == cat }
                    FamilyRow(cat.label, cat, ms.map { m ->
                        val v = m.valueText ?: (if (m.key == "alcohol" || m.key == "tobacco") "À renseigner dans le Journal" else "Données manquantes")
                        FactorLine(m.label, v, freshOf(m), null)
                    })
                }
                BioDivider(16.dp, 14.dp, BioO.divider)
                FamilyRow("Sang", BioCategory.BLOOD, BloodMarker.entries.map { m ->
                    val latest = ui.latestBlood[m]
                    // latest pairs a date with a value: the value is formatted with the unit, then
                    // the date with French abbreviated month names.
                    val value = latest?.let { "${F.n1(it.second)} ${m.unit} · ${mFmt.format(it.first)}" } ?: "Données manquantes"
                    // The null check comes first so bloodFresh is only consulted for markers that
                    // have a reading.
                    val lineFresh = if (latest == null) Fresh.MISSING else if (ui.bloodFresh(m)) Fresh.FRESH else Fresh.OLD
                    // The enum constant name is what identifies the marker to the detail screen.
                    FactorLine(m.short, value, lineFresh, { onBloodMarker(m.name) })
                })
            })
        }
    }
}
