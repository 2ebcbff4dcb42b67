package com.braretix.coachsante.ui.screens.biology

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.bio.BloodMarker
import com.braretix.coachsante.bio.BloodTest
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbeGhostButton
import com.braretix.coachsante.ui.orbe.OrbePlate
import com.braretix.coachsante.ui.theme.Inter
import com.braretix.coachsante.ui.theme.Lucide
import java.time.format.DateTimeFormatter
import java.util.Locale

/** « Sanguin » : un marqueur mesuré plusieurs fois. Une plaque avec
 *  l'historique des bilans (la valeur de chaque test + son statut couleur
 *  + labo). Tap sur un bilan → son détail. */
@Composable
private fun LazyItemScope.BloodMarkerOrbeItem(
    m: BloodMarker,
    withValue: List<BloodTest>,
    onOpenTest: (BloodTest) -> Unit,
    onAdd: () -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        OrbePlate(
            modifier = Modifier.fullBleed(4.dp),
            radius = 24.dp,
            color = O.plateStrong,
            padding = PaddingValues(vertical = 2.dp),
            spacing = 0.dp,
        ) {
            // With no tests, this placeholder is the plate's only content; the add button below
            // still shows.
            if (withValue.isEmpty()) {
                Text(
                    "Aucune valeur enregistrée pour ce marqueur.",
                    style = OType.body.copy(color = O.text3),
                    modifier = Modifier.padding(16.dp),
                )
            }
            // Dividers go only between rows, never above the first.
            withValue.forEachIndexed { idx, test ->
                if (idx > 0) BioDivider()
                // Every test in withValue must return a non-null value for m; a missing one throws
                // here instead of drawing a row.
                val v = test.value(m)!!
                // Clickable is applied before padding, so the padded area is also part of the tap
                // target, which is at least 50dp tall.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 50.dp)
                        .coachClickable { onOpenTest(test) }
                        .padding(horizontal = 16.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Weight 1 gives the date and lab column the leftover width, so the value and
                    // chevron keep their size; a long lab name is cut to one line.
                    Column(Modifier.weight(1f)) {
                        Text(longFmt.format(test.localDate), style = OType.body)
                        test.lab?.let {
                            Text(
                                it,
                                style = OType.small.copy(color = O.text3),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                    // Only the exact string "Normal" keeps the plain text colour; any other
                    // status, including an unknown one, is shown in the warning colour.
                    val statusColor = when (m.status(v)) {
                        "Normal" -> O.text
                        else -> BioO.warnSoft
                    }
                    Text(
                        buildAnnotatedString {
                            append(F.n1(v))
                            withStyle(SpanStyle(
                                color = O.text2,
                                fontSize = 12.sp,
                                fontFamily = Inter,
                                fontWeight = FontWeight.Normal,
                            )) { append(" ${m.unit}") }
                        },
                        style = OType.numberSmall.copy(color = statusColor, fontSize = 16.sp),
                    )
                    Icon(
                        Lucide.chevronRight,
                        null,
                        modifier = Modifier.size(16.dp),
                        tint = O.text3,
                    )
                }
            }
        }
        OrbeGhostButton(
            "Ajouter un bilan sanguin",
            onAdd,
            Modifier.fillMaxWidth(),
            icon = Lucide.plus,
            height = 48.dp,
        )
    }
}

private val longFmt = DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.FRENCH)
