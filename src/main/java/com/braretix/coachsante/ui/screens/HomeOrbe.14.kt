package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.scoring.PlannedToday
import com.braretix.coachsante.scoring.Readiness
import com.braretix.coachsante.scoring.ReadinessLevel
import com.braretix.coachsante.strength.PlannedEffort
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.theme.Lucide

/**
 * Draws today's plate: a header with the session count, then one fixed-height row per planned
 * session, styled by its postponed or reduced state.
 */
@Composable
private fun ColumnScope.todayPlateContent(
    planned: List<PlannedToday>,
    stayActive: Boolean,
    readiness: Readiness,
    effort: PlannedEffort?
) {
            // ── Aujourd'hui
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 2.dp, vertical = 2.dp),
                verticalAlignment = Alignment.Bottom
            ) {
                Text("Aujourd'hui", style = OType.section, modifier = Modifier.weight(1f))
                // Plural "s" only when the count is above 1, so 0 and 1 both read singular, e.g.
                // "0 séance prévue".
                Text(
                    "${planned.size} séance${if (planned.size > 1) "s" else ""} prévue${if (planned.size > 1) "s" else ""}",
                    style = OType.caption
                )
            }

            // Postponed needs stayActive false and either this session's name in
            // readiness.postpone or level INAPT. Reduced needs level other than GO and not
            // postponed. So the two flags are never both true, and with stayActive an INAPT day
            // shows as reduced instead.
            planned.forEach { s ->
                val postponedHere = !stayActive && (
                    readiness.postpone.any { it.name == s.name } || readiness.level == ReadinessLevel.INAPT)
                val reducedHere = !postponedHere && readiness.level != ReadinessLevel.GO
                val rowShape = RoundedCornerShape(18.dp)
                Row(
                    Modifier
                        .fillMaxWidth()
                        .height(54.dp)
                        .clip(rowShape)
                        .background(
                            if (reducedHere)
                                    Brush.linearGradient(listOf(O.accent(0x1A5BD68AL), O.w(0x08FFFFFFL)))
                                else SolidColor(O.w(0x08FFFFFFL))
                        )
                        .border(
                            1.dp,
                            if (reducedHere) O.accent(0x385BD68AL) else O.w(0x12FFFFFFL),
                            rowShape
                        )
                        .padding(start = 9.dp, end = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // tile icône
                    Box(
                        Modifier.size(40.dp).clip(RoundedCornerShape(13.dp))
                            .background(
                                if (postponedHere) SolidColor(O.w(0x0FFFFFFFL))
                                else Brush.linearGradient(listOf(O.accent(0x4DFF8A3DL), O.accent(0x1AFFC94AL)))
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        // Any kind other than STRENGTH gets the cardio icon.
                        Icon(
                            if (s.kind == PlannedToday.Kind.STRENGTH) Lucide.dumbbell else Lucide.activity,
                            null, Modifier.size(19.dp),
                            tint = if (postponedHere) O.text3 else O.effortSoft
                        )
                    }
                    // texte
                    Column(Modifier.weight(1f)) {
                        Text(
                            s.name, maxLines = 1,
                            style = OType.bodyStrong.copy(color = if (postponedHere) O.gray(0xFFC9CBD6L) else O.text)
                        )
                        // Order matters: postponed wins, then the "Gardée" case, which needs
                        // stayActive and a level that is neither GO nor CAREFUL. A CAREFUL level,
                        // even with stayActive, falls through to "Conseillée". With no effort
                        // given, the last branch shows "Prévue".
                        val (line, col) = when {
                            postponedHere -> "À reporter" to O.accent(0xFFFFC77AL)
                            reducedHere && stayActive && readiness.level != ReadinessLevel.CAREFUL ->
                                "Gardée · charges réduites (≈ ${readiness.loadPct} %)" to O.accent(0xFFFFC77AL)
                            reducedHere -> "Conseillée · charges à ${readiness.loadPct} %" to O.accent(0xFF8FE0AEL)
                            else -> (effort?.let { "Effort visé ≈ ${it.effort} %" } ?: "Prévue") to O.text2
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The dot and the warning icon never appear together, because reduced
                            // and postponed exclude each other.
                            if (reducedHere) {
                                Box(Modifier.size(6.dp).clip(CircleShape).background(O.normal))
                                Spacer(Modifier.width(6.dp))
                            }
                            if (postponedHere) {
                                Icon(Lucide.triangleAlert, null, Modifier.size(12.dp), tint = col)
                                Spacer(Modifier.width(5.dp))
                            }
                            Text(line, maxLines = 1,
                                style = OType.small.copy(color = col, fontWeight = FontWeight.SemiBold))
                        }
                    }
                    // meta droite
                    Column(horizontalAlignment = Alignment.End) {
                        // A postponed session keeps its kind label but dims and strikes it
                        // through.
                        Text(
                            if (s.kind == PlannedToday.Kind.STRENGTH) "Muscu" else "Cardio",
                            style = OType.numberSmall.copy(
                                color = if (postponedHere) O.text3 else O.text,
                                textDecoration = if (postponedHere) TextDecoration.LineThrough else null
                            )
                        )
                        // The set count is hidden when sets is zero or negative.
                        if (s.sets > 0) Text("${s.sets} séries", style = OType.micro)
                    }
                }
            }

}
