package com.braretix.coachsante.ui.screens.biology

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.scoring.BioMarker
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.orbe.O
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs

/**
 * Full French month name, e.g. "3 mars".
 */
private val dayMonth = DateTimeFormatter.ofPattern("d MMMM", Locale.FRENCH)

// ──────────────────────────────────────────────────────────────────────────────
// Carte héros : label de date + valeur + statut
// ──────────────────────────────────────────────────────────────────────────────
@Composable
private fun LazyItemScope.biomarkerHeroItem(
    lastPt: Pair<LocalDate, Double>?,
    headline: String,
    unitShown: String,
    statusLabel: String,
    statusColor: Color,
) {
        Box(Modifier.padding(top = 14.dp), contentAlignment = Alignment.TopStart) {
            BioMetricHero(
                if (lastPt != null) "Mesure du ${dayMonth.format(lastPt.first)}" else "Aucune mesure",
                headline,
                unitShown.ifEmpty { null },
                statusLabel,
                statusColor,
            )
        }
    }

// ──────────────────────────────────────────────────────────────────────────────
// Deux cellules : âge biologique ou évolution, puis référence ou moyenne
// ──────────────────────────────────────────────────────────────────────────────
@Composable
private fun LazyItemScope.biomarkerComparisonItem(
    bioMarker: BioMarker?,
    inWin: List<Pair<LocalDate, Double>>,
    norm: Double?,
    last: Double?,
    age: Int,
    m: OtherMarker,
    dir: Int,
    unitShown: String,
) {
    // Biological-age gap wins when the marker has one; otherwise the change over the window,
    // needing at least two points; otherwise a placeholder. A gap within ±0.05 gets no sign and
    // takes the "gagné" wording with the young colour.
    val cellA: Cell = bioMarker?.deltaYears?.let { delta ->
            val sign = when { delta > 0.05 -> "+"; delta < -0.05 -> "−"; else -> "" }
            // French plural only from 2.0 years up, so 1.5 reads "an" and 2.0 reads "ans".
            Cell(
                eyebrow = "Âge biologique",
                big = sign + F.n1(abs(delta)),
                bigColor = if (delta > 0.05) O.warn else O.normal,
                sub = if (delta > 0.05) "an${if (delta >= 2.0) "s" else ""} de plus" else "an${if (-delta >= 2.0) "s" else ""} gagné${if (-delta >= 2.0) "s" else ""}",
                subColor = if (delta > 0.05) BioO.warnSoft else BioO.young,
            )
        }
        ?: inWin.takeIf { it.size >= 2 }?.let { sorted ->
            val changed = sorted.last().second - sorted.first().second
            // The change is last minus first entry of inWin, so it is a change over the period
            // only if inWin is in date order.
            Cell(
                eyebrow = "Sur la période",
                big = signed(changed, m::format),
                bigColor = changeColor(changed, dir),
                sub = unitShown,
                subColor = O.text2,
            )
        }
        ?: Cell(
            eyebrow = "Sur la période",
            big = "—",
            bigColor = O.text3,
            sub = "pas assez de mesures",
            subColor = O.text3,
        )

        // The age reference is used only when both norm and last are known; otherwise the window
        // mean stands in.
        val cellB: Cell = if (norm != null && last != null) {
            val d = last - norm
            Cell(
                eyebrow = "Référence à $age ans",
                big = F.n1(norm),
                bigColor = O.text,
                sub = "${signed(d, F::n1)} ${if (d >= 0) "au-dessus" else "en dessous"}",
                subColor = O.text2,
            )
        } else {
            inWin.takeIf { it.isNotEmpty() && last != null }?.let { list ->
                val mean = list.map { it.second }.average()
                // last is non-null here because the takeIf above checks it. With values 4, 5 and 6
                // and last 6, the mean is 5 and d is 1, labelled "au-dessus"; a d of zero is also
                // labelled "au-dessus".
                val d = last!! - mean
                Cell(
                    eyebrow = "Moyenne de la période",
                    big = m.format(mean),
                    bigColor = O.text,
                    sub = "${signed(d, m::format)} ${if (d >= 0) "au-dessus" else "en dessous"}",
                    subColor = O.text2,
                )
            } ?: Cell(
                eyebrow = "Moyenne de la période",
                big = "—",
                bigColor = O.text3,
                sub = null,
                subColor = O.text3,
            )
        }

        Box(Modifier.padding(top = 14.dp), contentAlignment = Alignment.TopStart) {
            TwoCells(cellA, cellB)
        }
    }
