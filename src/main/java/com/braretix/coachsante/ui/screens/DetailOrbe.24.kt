/*
 * Two private composable tiles, each drawn inside a GlassCard with 14dp padding: one shows the
 * bedtime-shift figure and cycle label from RegularityScore.compute, the other shows a nullable
 * sleep-bank value. Both put a dim caption first and then pick their body from the value, showing
 * hint text in place of numbers when the value is null.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.alarm.AlarmType
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.scoring.DayScores
import com.braretix.coachsante.scoring.RegularityScore
import com.braretix.coachsante.scoring.TonightPlan
import com.braretix.coachsante.ui.C
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.components.coachClickable
import java.time.LocalDate
import java.util.Locale
import kotlin.math.roundToInt

// Left out of the build: DetailOrbe.kt keeps the Orbe night-palette RegularityTile and BankTile
// (canvas charts, O.*/OType). These are the other versions of the same two functions, in the
// older C.* / GlassCard style; both cannot stand in one file.

@Composable
private fun RegularityTile(state: HealthState, date: LocalDate, modifier: Modifier) {
    // A null result means there is not enough data, and the early return@GlassCard below leaves
    // only the caption and the hint text in the card.
    val v = RegularityScore.compute(state, date)
    com.braretix.coachsante.ui.components.GlassCard(modifier, contentPadding = PaddingValues(14.dp)) {
        Text("Régularité", color = C.TextDim, fontSize = 11.sp)
        Spacer(Modifier.height(10.dp))
        if (v == null) {
            Text("les horaires des nuits du cycle\ntypique (3/4 jours), sur ~10 nuits",
                color = C.TextDim, fontSize = 11.sp)
            return@GlassCard
        }
        Row(verticalAlignment = Alignment.Top) {
            // The "%+d" format always prints a sign, so 12 shows "+12", -5 shows "-5" and 0 shows
            // "+0".
            Text(String.format(Locale.FRENCH, "%+d", v.shiftMinutes), color = C.Text,
                fontSize = 26.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.width(4.dp))
            Text("min", color = C.TextMuted, fontSize = 11.sp, modifier = Modifier.padding(top = 8.dp))
        }
        Spacer(Modifier.height(2.dp))
        Text("de dérive de coucher", color = C.TextDim, fontSize = 11.sp)
        Spacer(Modifier.height(6.dp))
        // The bounds are inclusive and checked in order: 30 or 45 gives "cycle serré", 46 or 75
        // gives "régulier", and 76 or more gives "cycle variable".
        Text(
            when {
                v.consistencyMinutes <= 45 -> "cycle serré"
                v.consistencyMinutes <= 75 -> "régulier"
                else -> "cycle variable"
            },
            color = C.TextMuted, fontSize = 11.sp,
        )
    }
}

@Composable
private fun BankTile(bank: Int?, modifier: Modifier) {
    com.braretix.coachsante.ui.components.GlassCard(modifier, contentPadding = PaddingValues(14.dp)) {
        Text("Banque de sommeil", color = C.TextDim, fontSize = 11.sp)
        Spacer(Modifier.height(10.dp))
        // The null check comes first, so bank is smart-cast to Int in the comparisons that follow.
        when {
            bank == null -> {
                Text("pas encore", color = C.Text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(2.dp))
                Text("≥1 nuit au besoin calculé\n= 3 derniers jours", color = C.TextDim, fontSize = 11.sp)
            }
            // Negative values are negated before going to F.hm, so a bank of -25 passes 25, and
            // the deficit is shown by the C.Warn colour and the "de retard" caption, not by a
            // sign.
            bank < -10 -> {
                Text(F.hm(-bank), color = C.Warn, fontSize = 26.sp,
                    fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(2.dp))
                Text("de retard", color = C.TextDim, fontSize = 11.sp)
                Spacer(Modifier.height(6.dp))
                Text("en déficit", color = C.TextMuted, fontSize = 11.sp)
            }
            // This branch is reached only when bank is 11 or more, since the null and below -10
            // cases were already taken.
            bank > 10 -> {
                Text(F.hm(bank), color = C.Text, fontSize = 26.sp,
                    fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(2.dp))
                Text("d'avance", color = C.TextDim, fontSize = 11.sp)
                Spacer(Modifier.height(6.dp))
                Text("en surplus", color = C.TextMuted, fontSize = 11.sp)
            }
            else -> {
                // This branch covers every value from -10 to 10 inclusive, so both -10 and 10 show
                // this text rather than a number.
                Text("à ras bord", color = C.Text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(2.dp))
                Text("dans les dix minutes", color = C.TextDim, fontSize = 11.sp)
            }
        }
    }
}
