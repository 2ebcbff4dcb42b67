package com.braretix.coachsante.ui.screens

// Left out of the build: DetailOrbe.kt mixed two versions of the recovery detail content. These
// lines are the items OrbeRecoveryDetail held for another design kit (Sanctuary, sceneOf,
// frostedBottom, TextCase, HeroScoreCard, SmallCap, RecoveryData, RecoveryVerdict,
// DayScores.signals, DayMetrics.hrvMs/sleepMinutes/skinTempDeltaC), which no file of the tree
// declares. DetailOrbe.kt keeps the Orbe version: OrbeRecoveryDetail's list calls
// orbeRecoveryItems (dial, tiles, components, insight, timeline, trends).
//
// Items of OrbeRecoveryDetail's OrbePage content:
            item(key = "berkeley")
            { Sanctuary(atm, sceneOf("Récupération"), Modifier.fillMaxWidth().aspectRatio(0.78f).frostedBottom(atm, from = 0.4f), tall = false, axis = "Périaxe", motto = "La restauration, attestée.", fontCase = TextCase.Original) }
            item(key = "content") {
                Column(Modifier.padding(horizontal = 20.dp).padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The hero card appears only when a recovery score exists. It is the only way
                    // to open the dialog.
                    s?.recovery?.let { r -> HeroScoreCard(atm = atm, score10 = r, titre = "RÉCUPÉRATION", rang = "PÉRIAXE", pastilleCou = "ON_READ", pastilleChevron = "TAP_DÉTAIL", sous = null, onClick = { detail = true }) }
                    // A missing score counts the same as an empty signal list, and both show the
                    // placeholder text.
                    if (s?.signals?.isNotEmpty() == true) {
                        SmallCap("Ce qu'elle dit aujourd'hui".uppercase(), atmColors(atm).ink)
                        RecoveryData(atm, d?.hrvMs, d?.restingHr, d?.sleepMinutes, d?.steps, d?.skinTempDeltaC, b)
                        RecoveryVerdict(atm, s)
                    } else Text("Porte ta montre — les mesures (HRV, FC repos, sommeil, température) apparaissent ici.", color = atmColors(atm).ink.copy(alpha = 0.6f))
                    insight(Modifier.fillMaxWidth())
                    val tnd = atmColors(atm).ink.copy(alpha = 0.5f)
                    SmallCap("Tendances".uppercase(), tnd)
                }
            }
            orbeTrendList(trends, atm) { openTrend = it }
