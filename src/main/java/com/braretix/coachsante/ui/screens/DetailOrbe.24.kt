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

/**
 * Page de détail d'un orbe : la lecture du jour, des leviers contrôlables et une
 * analyse par Halyn.
 */

/** Carte « plan de ce soir » : les faits du plan sont transmis à Halyn comme contexte. */
@Composable
private fun LazyItemScope.TonightPlanInsightItem(
    nowMin: Int,
    p: TonightPlan.Plan,
    type: AlarmType,
    date: LocalDate,
    td: TonightData,
    s: DayScores,
    container: AppContainer,
    nav: DetailNav,
) {
    // Only a strictly positive delay adds the "au lit maintenant" sentence; zero or negative adds
    // nothing.
    val late = if (p.lateMin > 0)
        "L'utilisateur est en retard de ${F.hm(p.lateMin)} sur son coucher prévu : le plan est passé en « au lit maintenant ». "
    else ""
    val habitual = td.habitual?.let { F.clock(it) } ?: "inconnu"
    // A null bank is spelled out rather than left blank, so the reader knows why it is missing.
    val bank = s.sleepBankMin?.let { F.hm(it) } ?: "inconnue (pas 3 nuits d'affilée)"
    // Typed Any so that either the score or the dash can be interpolated.
    val effortOfDay: Any = s.effort ?: "—"
    val recovery: Any = s.recovery ?: "—"
    val capped = if (p.cappedEarly) " Coucher limité pour éviter la zone interdite du sommeil." else ""
    // Efficiency is stored as a fraction and shown as a whole percentage, e.g. 0.87 becomes "87
    // %". The late and capped sentences are empty strings when they do not apply, so they vanish
    // from the text.
    val facts = "Il est ${F.clock(nowMin)}. " + late + "Alarme : ${type.label}. Plan du soir pour le $date" +
        " : réveil ${F.clock(p.wake)}, endormissement visé ${F.clock(p.onset)}, au lit ${F.clock(p.bedtime)}, détente " +
        "${F.clock(p.windDown)}. Sommeil nécessaire ${F.hm(p.need.sleep)} = objectif ${F.hm(p.need.goal)} + effort récent ${p.need.effort}" +
        " min + dette ${p.need.debt} min − siestes ${p.need.naps} min ; temps au lit ${F.hm(p.need.inBed)}" +
        " (efficacité ${(p.need.efficiency * 100.0).roundToInt()} % → ${p.need.awake} min d'éveils, endormissement " +
        "${p.need.latency} min). Nuit possible ${F.hm(p.expectedSleepMin)}. Endormissement habituel $habitual" +
        ". Banque de sommeil $bank. Effort du jour $effortOfDay, récupération $recovery." +
        capped

    Box(Modifier.padding(top = 14.dp)) {
        val fallback = "Détente à ${F.clock(p.windDown)}, au lit à ${F.clock(p.bedtime)} pour te réveiller à " +
            "${F.clock(p.wake)}."
        // Keyed on facts as well as nav and date, so the lambda always sends the current context.
        // Facts include the current clock, so it is rebuilt at least whenever nowMin changes. A
        // null detail adds an empty block between the title and the context marker.
        val onAsk = remember(nav, date, facts) {
            { t: String, det: String? ->
                nav.ask(
                    "nudge:tonight:$date",
                    t + "\n\n" + (det ?: "") + "\n\n⟦Contexte pour Halyn⟧\n" + facts,
                )
            }
        }
        InlineInsight(
            container,
            "tonight:$date",
            "Sommeil · plan de ce soir",
            facts,
            "Ton plan pour ce soir",
            fallback,
            onAsk,
            maxWords = 20,
        )
    }
}

/** Tuiles régularité + banque de sommeil, chacune ouvrant le détail de sa métrique. */
@Composable
private fun LazyItemScope.TonightTilesItem(
    state: HealthState,
    date: LocalDate,
    nav: DetailNav,
    s: DayScores,
) {
    Row(
        Modifier.padding(top = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        RegularityTile(
            state, date,
            Modifier.weight(1f)
                .clip(RoundedCornerShape(22.dp))
                .coachClickable(onClick = remember(nav, date) { { nav.metric("sleep_reg", date) } }),
        )
        BankTile(
            s.sleepBankMin,
            Modifier.weight(1f)
                .clip(RoundedCornerShape(22.dp))
                .coachClickable(onClick = remember(nav, date) { { nav.metric("sleep_bank", date) } }),
        )
    }
}

@Composable
private fun RegularityTile(state: HealthState, date: LocalDate, modifier: Modifier) {
    val v = RegularityScore.compute(state, date)
    com.braretix.coachsante.ui.components.GlassCard(modifier, contentPadding = PaddingValues(14.dp)) {
        Text("Régularité", color = C.TextDim, fontSize = 11.sp)
        Spacer(Modifier.height(10.dp))
        // Without a score, the card shows only what it needs and stops here.
        if (v == null) {
            Text("les horaires des nuits du cycle\ntypique (3/4 jours), sur ~10 nuits",
                color = C.TextDim, fontSize = 11.sp)
            return@GlassCard
        }
        Row(verticalAlignment = Alignment.Top) {
            // "%+d" always prints a sign, e.g. 12 gives "+12", -5 gives "-5", 0 gives "+0".
            Text(String.format(Locale.FRENCH, "%+d", v.shiftMinutes), color = C.Text,
                fontSize = 26.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.width(4.dp))
            Text("min", color = C.TextMuted, fontSize = 11.sp, modifier = Modifier.padding(top = 8.dp))
        }
        Spacer(Modifier.height(2.dp))
        Text("de dérive de coucher", color = C.TextDim, fontSize = 11.sp)
        Spacer(Modifier.height(6.dp))
        Text(
            when {
                // Bands are inclusive at the top: up to 45 is tight, 46 to 75 is regular, anything
                // above is variable.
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
        when {
            // Null is tested first so the comparisons below run on a known value.
            bank == null -> {
                Text("pas encore", color = C.Text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(2.dp))
                Text("≥1 nuit au besoin calculé\n= 3 derniers jours", color = C.TextDim, fontSize = 11.sp)
            }
            // A deficit is displayed as a positive duration, e.g. -95 is shown through F.hm(95) in
            // the warning colour.
            bank < -10 -> {
                Text(F.hm(-bank), color = C.Warn, fontSize = 26.sp,
                    fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(2.dp))
                Text("de retard", color = C.TextDim, fontSize = 11.sp)
                Spacer(Modifier.height(6.dp))
                Text("en déficit", color = C.TextMuted, fontSize = 11.sp)
            }
            bank > 10 -> {
                Text(F.hm(bank), color = C.Text, fontSize = 26.sp,
                    fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(2.dp))
                Text("d'avance", color = C.TextDim, fontSize = 11.sp)
                Spacer(Modifier.height(6.dp))
                Text("en surplus", color = C.TextMuted, fontSize = 11.sp)
            }
            else -> {
                Text("à ras bord", color = C.Text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(2.dp))
                Text("dans les dix minutes", color = C.TextDim, fontSize = 11.sp)
            }
        }
    }
}
