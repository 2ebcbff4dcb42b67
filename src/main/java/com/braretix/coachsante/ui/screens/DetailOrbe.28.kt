package com.braretix.coachsante.ui.screens

// Left out of the build: DetailOrbe.kt mixed two versions of the « Ce soir » card body. These
// lines are TonightCard's body written for another version (string resources R.string.det_*,
// the t() helper, ExplainPill, material Icons.Rounded), none of which the tree holds (no res/
// folder). DetailOrbe.kt keeps the Orbe version: TonightCard shows tonightCardContent.
//
// Content of TonightCard's GlowPlate:
        Column(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 16.dp)) {
            Text(t(R.string.det_tonight_title), style = OType.labelStrong, color = O.sleep.last())
            Spacer(Modifier.height(18.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(F.clock(bed), style = OType.metricXL.copy(fontSize = 36.sp), color = O.sleep[1])
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(t(R.string.det_bedtime), style = OType.caption, color = O.textSecondary)
                    // Converts debt minutes to hours with one decimal: 95 minutes gives 95 / 60 *
                    // 10 = 15.83, rounded to 16, then 1.6.
                    Text(stringResource(R.string.det_recovery_need, (s.sleepNeed.sleepDebtMin / 60 * 10).roundToInt() / 10.0) + " · " + F.hm(s.sleepNeed.totalMin), style = OType.bodyStrong.copy(color = Color(0xFFC8C4F0), fontWeight = FontWeight.Medium))
                    Text(t(R.string.det_tonight_detail, F.clock(typicalWake), relax), style = OType.caption, color = O.textSecondary)
                }
            }
            Spacer(Modifier.height(16.dp))
            NightButton(if (alarmLabel != null) stringResource(R.string.det_alarm_set_btn, alarmLabel) else t(R.string.det_alarm_btn), if (alarmLabel != null) Icons.Rounded.Check else Icons.Rounded.Alarm, onClick = onAlarm)
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                ExplainPill(t(R.string.det_explain_btn), onExplain)
                NightButton(t(R.string.det_history_btn), Icons.Rounded.Timeline, Modifier.weight(1f), height = 40.dp, onClick = onExplain)
            }
        }
