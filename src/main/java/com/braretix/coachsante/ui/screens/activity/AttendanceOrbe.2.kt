package com.braretix.coachsante.ui.screens.activity

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.strength.Attendance
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.theme.Lucide
import com.braretix.coachsante.ui.theme.inter

/**
 * Indexed by position in week.kinds, Monday first. The two "M" entries mean only the index
 * identifies a day, and more than seven kinds would go out of range.
 */
private val weekLetters = listOf("L", "M", "M", "J", "V", "S", "D")

/**
 * Ligne d'assiduité compacte : cases 7 j + synthèse (ex. « 2/3 · 1 ratée »),
 * ouvre le détail de la semaine.
 */
@Composable
fun AttendanceLine(
    week: Attendance.Week,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    val shape = RoundedCornerShape(20.dp)
    val text = buildAnnotatedString {
        withStyle(SpanStyle(color = O.text, fontWeight = FontWeight.SemiBold)) {
            // With a plan this shows done/planned (2 done of 3 gives "2/3"). With nothing planned
            // it falls back to the count of extra sessions.
            append(if (week.planned > 0) "${week.done}/${week.planned}" else week.extra.toString())
        }
        // The plural test only applies to the no-plan branch, so "séances" always follows a ratio,
        // while extra = 1 gives "1 séance" and extra = 0 gives "0 séance".
        append(if (week.planned > 0) " séances" else " séance" + if (week.extra > 1) "s" else "")
        if (week.missed.isNotEmpty()) {
            withStyle(SpanStyle(color = O.alert, fontWeight = FontWeight.SemiBold)) {
                // Appended only when some sessions were missed, for example " · 1 ratée" or " · 2
                // ratées".
                append(" · ${week.missed.size} ratée${if (week.missed.size > 1) "s" else ""}")
            }
        }
    }
    val upcomingBorder = O.text3
    val letter = O.text3
    val onFill = O.onAccent(0xFF0B0C11L)

    // Clip comes before background, border and clickable so the fill and ripple stay inside the
    // rounded shape.
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .clip(shape)
                .background(O.surface(0xC718121EL))
                .border(1.dp, O.w(0x1FFFFFFFL), shape)
                .coachClickable(onClick = onClick)
                .semantics {
                    // The icons carry no description, so this sentence is the whole spoken label
                    // of the row.
                    contentDescription =
                        "Cette semaine : ${Attendance.weekLabel(week)}. Ouvrir l'assiduité."
                }
                .padding(start = 14.dp, top = 8.dp, end = 10.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
            Icon(Lucide.flame, null, Modifier.size(16.dp), tint = O.energy)
            Spacer(Modifier.width(8.dp))
            Text(
                text = text,
                modifier = Modifier.weight(1f),
                style = OType.small.copy(color = O.text2),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Spacer(Modifier.width(6.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(3.dp),
                verticalAlignment = Alignment.Top
            ) {
                week.kinds.forEachIndexed { dayIdx, kind ->
                    val s = RoundedCornerShape(5.dp)
                    // Jours à venir, futurs ou sans donnée : lettre sur fond non rempli.
                    val isFilled =
                        kind != Attendance.Kind.UPCOMING &&
                            kind != Attendance.Kind.FUTURE &&
                            kind != Attendance.Kind.NO_DATA

                    var m =
                        Modifier
                            .size(17.dp)
                            .clip(s)
                            .background(kindColor(kind))
                    // Upcoming days are unfilled like future and no-data days, and the border is
                    // what sets them apart.
                    if (kind == Attendance.Kind.UPCOMING) {
                        m = m.border(1.dp, upcomingBorder, s)
                    }
                    Box(modifier = m, contentAlignment = Alignment.Center) {
                            Text(
                                weekLetters[dayIdx],
                                style =
                                    TextStyle(
                                        color = if (isFilled) onFill else letter,
                                        fontSize = 9.sp,
                                        fontWeight = FontWeight.Bold,
                                        fontFamily = inter,
                                        lineHeight = 9.sp
                                    )
                            )
                        }
                }
            }
            Icon(
                Lucide.chevronRight,
                null,
                Modifier.padding(start = 4.dp).size(16.dp),
                tint = O.text3
            )
        }
}
