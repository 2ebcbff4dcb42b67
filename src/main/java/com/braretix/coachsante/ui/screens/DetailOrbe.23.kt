package com.braretix.coachsante.ui.screens

import android.content.Context

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.alarm.AlarmConfig
import com.braretix.coachsante.alarm.AlarmScheduler
import com.braretix.coachsante.alarm.AlarmType
import com.braretix.coachsante.alarm.NightService
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.scoring.DailyData
import com.braretix.coachsante.scoring.DayScores
import com.braretix.coachsante.scoring.RecoveryForecast
import com.braretix.coachsante.scoring.TonightPlan
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.components.Atmosphere
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.components.stageColors
import com.braretix.coachsante.ui.components.stageLabels
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbeGhostButton
import com.braretix.coachsante.ui.orbe.OrbePlate
import com.braretix.coachsante.ui.orbe.OrbeSwitch
import com.braretix.coachsante.ui.theme.Lucide

import java.time.LocalDate

import kotlin.math.abs
import kotlin.math.roundToInt

/** Contenu de la page « Ce soir » : cadran, plan, prévision de récup, nuit dernière et tendances. */
private fun orbeTonightItems(
    td: TonightData, alarm: AlarmConfig?, p: TonightPlan.Plan, state: HealthState, date: LocalDate,
    trends: List<DailyData>, container: AppContainer, context: Context,
    nowMin: Int, showNeed: MutableState<Boolean>, nav: DetailNav, type: AlarmType, s: DayScores,
    onLastNight: () -> Unit, onTrend: (Int) -> Unit,
    scope: androidx.compose.foundation.lazy.LazyListScope,
) {
    if (td.sleepNeedMode && alarm != null) {
        scope.item(key = "plan-sync") {
            // The need counts minutes awake in bed as well as sleep. For example, 450 + 30 gives a
            // target of 480.
            val need = td.need.sleep + td.need.awake
            // This reruns only when `baseWake` or the total need changes. A change to `alarm`
            // alone does not restart it.
            LaunchedEffect(td.baseWake, need) { syncAlarmPlan(td, alarm, need, container, context) }
        }
    }

    // ── Le cadran ce soir
    scope.item(key = "dial") {
        Box(Modifier.fillMaxWidth().padding(top = 30.dp), contentAlignment = Alignment.Center) {
            TonightDial(p.bedtime, p.wake, 45, nowMin, p.lateMin > 0, p.expectedSleepMin)
        }
    }
    // Décalage du réveil selon l'agenda
    scope.item(key = "agenda") {
        // A null UI state hides the whole agenda row.
        val (cw, toggle) = rememberCalendarWake(container)
        cw?.let { ui ->
            val shape = RoundedCornerShape(18.dp)
            Row(
                Modifier.padding(top = 18.dp).fillMaxWidth()
                    .clip(shape)
                    .background(O.accent(0x1A9FC8FF))
                    .border(1.dp, O.accent(0x339FC8FF), shape)
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                Arrangement.Start, Alignment.CenterVertically,
            ) {
                Icon(Lucide.calendarClock, null, Modifier.size(18.dp), O.accent(0xFF9FC8FF))
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text("Décaler mon réveil pour ça", style = OType.bodyStrong.copy(fontSize = 14.sp))
                    Text(ui.line, style = OType.small.copy(color = O.text))
                }
                Spacer(Modifier.width(8.dp))
                OrbeSwitch(ui.shifted, { toggle(it) })
            }
        }
    }
    // La ligne besoin/durée
    scope.item(key = "need") {
        val shape = RoundedCornerShape(24.dp)
        Row(
            Modifier.padding(top = 18.dp).fillMaxWidth().height(68.dp)
                .clip(shape).background(O.surface(0x8C1C1A46))
                .border(1.dp, O.w(0x1FFFFFFF), shape)
                .coachClickable { showNeed.value = true }.padding(horizontal = 18.dp),
            Arrangement.Start, Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("Sommeil nécessaire", style = OType.bodyStrong)
                val need = p.need
                Text(
                    buildString {
                        append(F.hm(need.goal))
                        // The goal is always shown. Each adjustment appears only when positive,
                        // and naps are subtracted.
                        if (need.effort > 0) append(" + ${need.effort} effort")
                        if (need.debt > 0) append(" + ${need.debt} dette")
                        if (need.naps > 0) append(" − ${need.naps} sieste")
                    },
                    Modifier.padding(top = 2.dp),
                    overflow = TextOverflow.Ellipsis, maxLines = 1,
                    style = OType.small.copy(color = O.w(0xB3E2DEFF)),
                )
            }
            Text(F.hm(p.need.sleep), style = OType.number.copy(color = O.text(0xFFD2C6FF), fontSize = 24.sp))
            Spacer(Modifier.width(8.dp))
            Icon(Lucide.info, "Détail du calcul", Modifier.size(16.dp), nightText2)
        }
    }
    // Les 2 repères
    scope.item(key = "cues") {
        Row(Modifier.padding(top = 14.dp), Arrangement.spacedBy(8.dp), Alignment.Top) {
            CuePill(Lucide.coffee, "Caféine avant", F.clock(p.caffeineCutoff))
            CuePill(Lucide.utensils, "Dernier repas", F.clock(p.lastMeal))
        }
    }
    // Le plan
    scope.item(key = "steps") {
        Box(Modifier.padding(top = 14.dp).fillMaxWidth()) {
            Box(
                Modifier.padding(start = 17.dp, top = 24.dp).width(2.dp).height(140.dp).background(Brush.verticalGradient(listOf(O.accent(0xFFB9A6FF), O.accent(0xFF8A98FF), O.accent(0xFFFFC94A)))),
            )
            Column {
                StepRow(stepDotWindDown(), "Début de la détente", "Lumières tamisées, écrans de côté, respiration lente", p.windDown)
                // Being late changes both the label and the colour of the bedtime step.
                StepRow(stepDotBed(), if (p.lateMin > 0) "Au lit — maintenant" else "Au lit", "Tu t'endors en ${p.latencyMin} min environ", p.bedtime, if (p.lateMin > 0) O.warn else O.text)
                StepRow(stepDotOnset(), "Endormissement visé", buildString { append("Nuit possible : ${F.hm(p.expectedSleepMin)}"); td.habitual?.let { append(" · habitude ${F.clock(it)}") } }, p.onset)
                // Réveil : ouvre le réglage de l'alarme
                val shape = RoundedCornerShape(18.dp)
                Row(
                    Modifier.fillMaxWidth().height(56.dp)
                        .clip(shape).background(O.accent(0x14FFC94A))
                        .border(1.dp, O.accent(0x40FFC94A), shape)
                        .coachClickable(onClick = nav.alarm),
                    Arrangement.Start, Alignment.CenterVertically,
                ) {
                    Box(Modifier.width(36.dp), contentAlignment = Alignment.Center) {
                        Box(
                            Modifier.size(16.dp, 8.dp)
                                .drawBehind { drawCircle(Brush.radialGradient(listOf(O.accent(0xB3FFC94A), Color.Transparent)), size.width, Offset(size.width / 2, size.height)) }
                                .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)).background(O.energy)
                        )
                    }
                    Spacer(Modifier.width(14.dp))
                    Column(Modifier.weight(1f)) {
                        Text("Réveil", style = OType.bodyStrong)
                        Text(
                            when (type) {
                                AlarmType.SLEEP_NEED -> "Sommeil nécessaire, sonne quand ton besoin est atteint"
                                AlarmType.NORMAL -> "Alarme à heure fixe"
                                // Without a stored alarm the window shows 20 min.
                                AlarmType.SMART -> "Alarme intelligente · fenêtre de ${alarm?.windowMin ?: 20} min"
                                AlarmType.NONE -> "Aucune alarme · heure de réveil habituelle"
                            },
                            overflow = TextOverflow.Ellipsis, maxLines = 1,
                            style = OType.small.copy(color = nightText2),
                        )
                    }
                    // In sleep-need mode the wake time is an estimate, hence the "~" prefix.
                    Text((if (td.sleepNeedMode) "~" else "") + F.clock(p.wake), style = OType.numberSmall.copy(fontSize = 17.sp))
                    Icon(Lucide.chevronRight, "Régler l'alarme", Modifier.padding(start = 6.dp, end = 12.dp).size(16.dp), nightText2)
                }
            }
        }
    }
    // Notes : retard sur le coucher, ou coucher plafonné
    if (p.lateMin > 0) scope.item(key = "plan-late") {
        // The planned bedtime is rebuilt as `bedtime − lateMin`, wrapped. For example, 10 − 40
        // gives 1410 (23:30).
        NotePlate(O.warn, "Il est ${F.clock(nowMin)} : tu as ${F.hm(p.lateMin)} de retard sur ton coucher prévu (${F.clock(norm1440(p.bedtime - p.lateMin))}). Saute la longue détente : 5 minutes de respiration lente, lumière éteinte, et au lit maintenant. Avec le réveil à ${F.clock(p.wake)}, la nuit possible est de ${F.hm(p.expectedSleepMin)} au lieu de ${F.hm(p.need.sleep)}.", border = true)
    }
    // The lateness note wins: the capping note shows only when the user is not late. `cappedEarly`
    // is tested before `cappedLate`.
    if (p.lateMin == 0 && (p.cappedEarly || p.cappedLate)) scope.item(key = "plan-note") {
        val c = O.sleep.first()
        val txt =
            if (p.cappedEarly) "Tu te lèves plus tôt que d'habitude, mais pas question de te coucher bien plus tôt : les 2 à 3 h avant ton endormissement habituel (vers ${td.habitual?.let { F.clock(it) } ?: "—"}), ton horloge interne te garde éveillé. Te coucher dans cette « zone interdite » allongerait l'endormissement et augmenterait les réveils nocturnes. Halyn vise donc ${F.clock(p.onset)} : la nuit sera un peu plus courte (${F.hm(p.expectedSleepMin)}), la différence se rattrapera les nuits suivantes."
            else "Ton réveil est plus tardif que d'habitude : plutôt que de décaler ton horloge, garde un coucher proche de ton habitude et profite d'une nuit plus longue (${F.hm(p.expectedSleepMin)})."
        NotePlate(c, txt)
    }

    scope.item(key = "forecast") {
        // Recomputed only when the scores list or the date changes.
        val forecast = remember(state.scores, date) {
            val obs = RecoveryForecast.observations(
                state.scores,
                { d -> state.day(d)?.sleep?.asleepMin },
                date,
            )
            // A null fit means there is too little history, and the card shows the 14-night
            // message. Missing scores default to recovery 60 and effort 0.
            RecoveryForecast.fit(obs)?.let { it to RecoveryForecast.scenarios(it, s.recovery?.toDouble() ?: 60.0, s.effort ?: 0) }
        }
        OrbePlate(Modifier.padding(top = 14.dp)) {
            Text("Ta récup demain matin", style = OType.section)
            if (forecast == null) {
                Text("Halyn a besoin d'au moins 14 nuits avec ta récup pour la prévoir.", style = OType.caption)
            } else {
                val (reg, scen) = forecast
                val target = p.expectedSleepMin / 60.0
                // Le scénario le plus proche de la durée prévue ce soir
                val best = scen.minByOrNull { abs(it.sleepH - target) }
                Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Alignment.Top) {
                    scen.forEach { f ->
                        val isBest = f == best
                        Column(
                            Modifier.weight(1f)
                                .clip(RoundedCornerShape(16.dp))
                                .background(if (isBest) O.recovery.first().copy(alpha = 0.16f) else O.w(Color.White.copy(alpha = 0.05f)))
                                .border(1.dp, if (isBest) O.recovery.first().copy(alpha = 0.5f) else O.w(Color.White.copy(alpha = 0.08f)), RoundedCornerShape(16.dp))
                                .padding(vertical = 10.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text("${f.sleepH.roundToInt()} h", style = OType.small)
                            Text("${f.recovery}", style = OType.number.copy(color = if (isBest) O.recoverySoft else O.text))
                            Text("${f.low}–${f.high}", style = OType.micro)
                        }
                    }
                }
                // The sign is chosen apart from the rounded magnitude, so −3.6 reads "−4" with a
                // true minus sign.
                Text(
                    "Chaque heure de sommeil en plus vaut environ ${if (reg.perHour >= 0) "+" else "−"}${abs(reg.perHour).roundToInt()} points de récup chez toi (appris sur tes ${reg.n} dernières nuits). Ce soir, ton plan te donne ${F.hm(p.expectedSleepMin)} de sommeil.",
                    style = OType.caption,
                )
            }
        }
    }

    scope.item(key = "plan-ai") { orbeTonightAiItem(nowMin, p, type, date, td, s, container, nav,) }
    // Bouton « je vais dormir » : lance le service de nuit puis ouvre l'alarme
    scope.item(key = "sleep-now") {
        Column(Modifier.padding(top = 16.dp), Arrangement.spacedBy(12.dp), Alignment.Start) {
            if (p.lateMin == 0) Text(
                "Il est ${F.clock(nowMin)}. " + (
                    if (norm1440(p.windDown - nowMin) in 1..720)
                        "La détente commence dans ${F.hm(norm1440(p.windDown - nowMin))}."
                    else "C'est l'heure de la détente."
                ),
                Modifier.fillMaxWidth(),
                style = OType.caption.copy(color = nightText2, textAlign = TextAlign.Center),
            )
            // Remembered so the click lambda keeps its identity across recompositions. The night
            // service starts before the alarm screen opens.
            val onImGoingToSleep = remember(container, nav) {
                {
                    NightService.start(container.app)
                    nav.alarm()
                }
            }
            NightButton("Je vais dormir", Lucide.moon, height = 56.dp, onClick = onImGoingToSleep)
        }
    }
    // Accès à la nuit dernière
    scope.item(key = "plan-night") {
        OrbeGhostButton("Voir la nuit dernière", onLastNight, Modifier.fillMaxWidth().padding(top = 10.dp), icon = Lucide.history, height = 48.dp)
    }

    val sl = state.day(date)?.sleep
    scope.item(key = "tn-last") { SectionHeader("Cette nuit") }
    // Without a sleep record the phases tile is skipped, but the "Cette nuit" header above it
    // still shows.
    sl?.let { sl ->
        scope.item(key = "tn-phases") {
            val shape = RoundedCornerShape(22.dp)
            var modifier = Modifier.fillMaxWidth().clip(shape).background(O.surface(0x8C1C1A46))
                .border(1.dp, O.w(0x1FFFFFFF), shape)
            // The tile opens deep-sleep detail only when stages exist.
            if (sl.hasStages) modifier = modifier.coachClickable { nav.metric("sleep_deep", date) }
            Column(modifier.padding(14.dp)) {
                Row(verticalAlignment = Alignment.Bottom) {
                    Text("Dormi ${F.hm(sl.asleepMin)}", Modifier.weight(1f), style = OType.bodyStrong)
                    Text("${F.time(sl.start)} → ${F.time(sl.end)}", style = OType.small.copy(color = nightText2))
                }
                PhoneFillNote(sl, Modifier.padding(top = 10.dp))
                if (sl.hasStages) Row(Modifier.fillMaxWidth().padding(top = 10.dp), Arrangement.spacedBy(6.dp), Alignment.Top) {
                    // Index de phase dans stageColors / stageLabels
                    listOf(1 to sl.remMin, 3 to sl.deepMin, 2 to sl.lightMin, 0 to sl.awakeMin)
                        .forEach { (st, m) ->
                            Column(Modifier.weight(1f)) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Box(Modifier.size(8.dp).clip(CircleShape).background(stageColors[st]))
                                    Spacer(Modifier.width(5.dp))
                                    Text(stageLabels[st], maxLines = 1, style = OType.micro.copy(color = nightText2))
                                }
                                // A missing stage duration shows as 0.
                                Text(F.hm(m ?: 0), Modifier.padding(top = 2.dp), style = OType.numberSmall.copy(fontSize = 14.sp))
                            }
                        }
                }
            }
        }
    }
    scope.item(key = "tn-tiles") { orbeTonightTilesItem(state, date, nav, s,) }
    // — Les tendances
    if (trends.isNotEmpty()) {
        scope.item(key = "tn-trendsH") { SectionHeader("Tes tendances") }
        orbeTrendList(scope, trends, Atmosphere.NUIT) { onTrend(it) }
    }
}

/** Aligne l'alarme enregistrée sur le sommeil nécessaire de ce soir, puis la reprogramme. */
private suspend fun syncAlarmPlan(
    td: TonightData, alarm: AlarmConfig?, neededMin: Int,
    container: AppContainer, context: Context,
) {
    // The same guard as the caller's, so this function also does nothing when called on its own
    // without an alarm or outside sleep-need mode.
    if (alarm == null || !td.sleepNeedMode) return
    // Without a habitual time no wake can be derived, and the alarm is left as it is.
    val habit = td.habitual ?: return
    // The wake time is the habitual time plus the needed minutes, wrapped past midnight. For
    // example, 1380 + 480 = 1860, which becomes 420 (07:00).
    val newWake = norm1440(habit + neededMin)
    // Écart signé ramené dans ±12 h : sous 10 min, rien à changer
    if (abs(norm1440(newWake - alarm.minutes).let { if (it > 720) it - 1440 else it }) < 10) return
    // This starts from the config loaded from the store, not the `alarm` passed in. Only the wake
    // minutes, the need base and the habitual time are overwritten.
    val cfg = container.configStore.loadAlarm().copy(
        minutes = newWake, sleepNeedBaseMin = neededMin, habitualWake = habit,
    )
    container.configStore.saveAlarm(cfg)
    // An inactive alarm is still saved with the new time but is not scheduled.
    if (cfg.active) AlarmScheduler.schedule(context, cfg)
}
