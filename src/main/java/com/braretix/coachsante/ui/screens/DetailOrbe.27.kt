package com.braretix.coachsante.ui.screens

// Left out of the build: DetailOrbe.kt mixed two versions of the « Ce soir » page content. These
// lines are the items OrbeTonightPage held for another version (AvionCoursier, ReadItem, tAccent,
// fmtClock/fmtDuration, BatteryModel, CalibrationKey, PersistedBattery, TtsPlayer, Briefing,
// Route, TonightInformations, TonightData.night/planeStyle, AlarmConfig.intraPolicy,
// container.userPrefs/energyForecast), which no file of the tree declares. DetailOrbe.kt keeps
// the Orbe version: OrbeTonightPage's list calls orbeTonightItems.
//
// Items of OrbeTonightPage's OrbePage content:
        val night = td.night
        val typeLabel = when (type) {
            AlarmType.SLEEP_NEED -> "Besoin de sommeil"
            AlarmType.NONE -> "Sans alarme"
            else -> "Fixe"
        }
        item("plane") {
            AvionCoursier(dayScore = s.dayScore, sn = p, iv = alarm.intraPolicy.resolve(s.effort), stageDuration = { st ->
                night?.stages?.filter { d -> d.stage == st }?.sum() ?: 0
            }, woke = { type == AlarmType.NONE }, now = nowMin, date = date, style = td.planeStyle, modifier = Modifier.padding(top = 12.dp), onOpenPlane = {nav.openRoute(Route.Plane) })
        }
        item("items") {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 18.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The night length shown is the sleep window from tonightData, not the sleep need.
                ReadItem("🌙", "Ta nuit comptera de ", "${tAccent(p.window.minutes.fmtDuration())}")
                ReadItem("⏰", "Ton réveil : ", tAccent("$typeLabel · ${p.wake.fmtClock()}"))
                // En mode besoin, toucher le champ "Besoin prévu" ouvre l'explication
                // du besoin de sommeil.
                ReadItem("🙂", "Besoin prévu 🙂  ", tAccent((s.sleepNeed?.need?.minutes ?: p.sleepNeedMin).fmtDuration()), onValue = if (type == AlarmType.SLEEP_NEED) ({ showNeed = true }) else null)
                val prev = night
                // Pile réelle (puis manuelle/défaut).
                val effBattery = BatteryModel.effective(state.battery, prev, container.userPrefs.batteryCalibrations.collectAsStateWithLifecycle(initialValue = null).value?.get("$date|"+CalibrationKey.BASE)) ?: PersistedBattery.default()
                ReadItem("🔋", "Énergie matin ", tAccent("${(container.energyForecast.forecast(effBattery, p, now = nowMin)).total}%"))
                ReadItem("🎙️", "Ouais, le prochain briefing arrive à ", tAccent("08:00") + ".", onValue = { TtsPlayer.speak(ctx, Briefing.morning(state, p, tomorrowWake = p.wake));nav.route = Route.Briefing })
                if (type == AlarmType.FIXED) {
                    // Alarme calendrier : on peut désactiver le rendez-vous du réveil pour ce
                    // soir.
                    val ws = container.space.alarms
                    val dks by ws.dismissedServer.observeCalendarServerDismissals().collectAsStateWithLifecycle(initialValue = emptySet())
                    // Dismissals are keyed by the ISO date of the following day, because tonight's
                    // wake falls on date+1.
                    val excluded = date.plusDays(1).toString() in dks
                    ReadItem("\uD83D\uDCC5", tAccent("1 évènement agenda influence ton réveil"), if (excluded) "Désactivé (exclu ce soir)" else "Tonight un évènement agenda influence ton réveil. Cliquer pour le désactiver",
                        // Toggle : exclut ou réinclut le RDV de la nuit suivante.
                        onValue = { Log.e("CoachSante", "[DBG] desactiver-RDV toggle tap exclue=$excluded");burstHaptic(ctx);ws.setCalendarServerDismissed(date.plusDays(1).toString(), !excluded) })
                }
            }
        }
        item("informations") {
            TonightInformations(td, date, trends, onTrend, onLastNight)
        }
