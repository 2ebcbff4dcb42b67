package com.braretix.coachsante.ai

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.scoring.DayMetrics
import com.braretix.coachsante.ui.screens.biology.BiologyData
import java.time.LocalDate

/**
 * Construction d'un [ReportFacts.Input] à partir des services de l'application et de BiologyData.
 *
 * Les sources facultatives (historique profond, temps d'écran, muscu, hydratation, morpho)
 * sont best-effort : un échec donne une valeur vide au lieu d'une erreur.
 */
internal suspend fun collectReportInput(
    c: AppContainer,
    period: ReportPeriod,
    today: LocalDate,
): ReportFacts.Input {
    val snap = c.health.state.value
    val profile = c.settings.current().profile
    val win = ReportSchedule.window(period.windowDays, today)
    val j = c.space.journal
    val journalDefs = c.db.journal().defs()

    val week = BiologyData.currentMonday(today)
    val journalEntries = c.db.journal().entries("0000-01-01")
    // Jours du cache absents de l'état live, de (début de fenêtre − une période) à la fin
    // de la fenêtre. Best-effort : sur échec, liste vide.
    val loadedDates = snap.days.map { it.localDate }.toSet()
    val deepHistory: List<com.braretix.coachsante.scoring.DayMetrics> =
        // La table `days` n'est lue et décodée que si la fenêtre doublée dépasse 120 jours.
        if (period.windowDays * 2 <= 120) {
            // For example, a 30-day window doubles to 60, so the live days alone are used.
            emptyList()
        } else {
            try {
                // A row that fails to decode is dropped on its own, so one bad row does not empty
                // the whole history.
                c.db.days().all()
                    .mapNotNull { runCatching { HealthReports.cacheJson.decodeFromString(DayMetrics.serializer(), it.json) }.getOrNull() }
                    .filter { it.localDate !in loadedDates &&
                        it.localDate >= win.start.minusDays(period.windowDays.toLong()) &&
                        it.localDate <= win.endInclusive }
            } catch (e: Throwable) { emptyList() }
        }
    val never = j.alwaysNo()
    val bAll = com.braretix.coachsante.bio.BloodStore(c.db).all()
    // Temps d'écran : charge le cache depuis la base, puis lit ses jours.
    try { com.braretix.coachsante.screen.ScreenTime.ensureLoaded(c.db) } catch (e: Throwable) { }
    // The cache is read even when loading failed, so it may hold only what was already there.
    val screenDays = com.braretix.coachsante.screen.ScreenTime.Cache.days
    // Hidden definitions are left out of this set, while the full definition list still goes into
    // the input.
    val knownDefIds = journalDefs.filter { !it.hidden }.map { it.id }.toSet()
    // Historique de muscu ; vide en cas d'échec.
    val workouts = try { c.space.strength.history() } catch (e: Throwable) { emptyList() }
    // A null result is passed as is to both snapshots and to the input.
    val lastWater = try { j.since(today) } catch (e: Throwable) { null }
    val demos = c.demo
    // Biologie de la semaine courante.
    val bioNow = com.braretix.coachsante.ui.screens.biology.BiologyData.snapshot(
        snap, profile, demos, bAll, journalEntries, never, knownDefIds, week, screenDays, workouts, lastWater)
    // Semaine précédente : mêmes données, lundi décalé d'une semaine.
    val bioPrev = com.braretix.coachsante.ui.screens.biology.BiologyData.snapshot(
        snap, profile, demos, bAll, journalEntries, never, knownDefIds, week.minusWeeks(1), screenDays, workouts, lastWater)
    // Dernier fichier morpho ; null en cas d'échec.
    val lastMorpho = try {
        com.braretix.coachsante.ai.ReportFacts.latestMorpho(OrbeFiles(c.db).all())
    } catch (e: Throwable) { null }
    // Deep history skips dates already in the live state, so the merged list never holds a date
    // twice.
    return ReportFacts.Input(
        snap, win, bioNow, bioPrev, journalDefs, journalEntries, lastMorpho, today,
        period,
        // Historique profond + jours live, triés par date.
        (deepHistory + snap.days).sortedBy { it.localDate },
        lastWater,
        never,
    )
}
