package com.braretix.coachsante.ui.screens.activity

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.scoring.LogicalDay
import com.braretix.coachsante.strength.MuscleStats
import com.braretix.coachsante.strength.StrengthStats
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.rememberBodyKg
import com.braretix.coachsante.ui.components.Atmosphere
import com.braretix.coachsante.ui.components.MuscleGroup
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OrbePage
import com.braretix.coachsante.ui.orbe.OrbeSheet

import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlin.math.roundToInt

private val shortTab = mapOf(
  MuscleTab.SETS to "Séries",
  MuscleTab.VOLUME to "Volume",
  MuscleTab.LOAD to "Charge",
  MuscleTab.FRESH to "Fraîcheur",
)

private val calGrey get() = O.gray(0xFF9A9CA4)

@Composable
fun OrbeMuscleGroupsScreen(container: AppContainer, onBack: () -> Unit, onLoad: () -> Unit, onNudge: (String, String) -> Unit) {
  val space = container.space
  val history by remember(space) { container.space.strength.observeHistory() }.collectAsStateWithLifecycle(initialValue = emptyList())
  val bodyKg = rememberBodyKg(container)
  // Primary and secondary muscles of each exercise seen in the session history.
  val roles by produceState(initialValue = emptyMap<String, Pair<List<String>, List<String>>>(), history) {
    value = history.flatMap { s -> s.exercises.map { it.exerciseId } }
      .distinct().mapNotNull { id -> container.exercises.byId(id)?.let { id to (it.primary to it.secondary) } }.toMap()
  }
  var tab by rememberSaveable { mutableStateOf(MuscleTab.FRESH) }
  var span by rememberSaveable { mutableStateOf(Span.D30) }
  // Selected day, saved as an epoch day.
  var epoch by rememberSaveable { mutableStateOf(LogicalDay.today().toEpochDay()) }
  val day = LocalDate.ofEpochDay(epoch)
  val today = LogicalDay.today()
  // Cut-off instant: now for today, else the last millisecond of the chosen day.
  val zone = java.time.ZoneId.systemDefault()
  val now = System.currentTimeMillis()
  // Adding a day and taking its start of day keeps days right across a daylight-saving change.
  val atMoment = if (day == today) now else day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() - 1
  // Freshness is recomputed each minute and whenever the health data is updated.
  val healthState by container.health.state.collectAsStateWithLifecycle()
  // The minute bucket changes the key only at a minute boundary; for a past day atMoment is fixed,
  // so only history, roles or health updates recompute.
  val fresh = remember(history, roles, atMoment / 60_000, healthState.updatedAt) {
    // Only sessions with at least one exercise contribute their linked workout, and only the last
    // 130 health days are passed.
    val loads = com.braretix.coachsante.sport.EnduranceFatigue.loads(healthState.days.takeLast(130), history.filter { it.exercises.isNotEmpty() }.mapNotNull { it.linkedWorkout }.toSet())
    // Sessions started after the cut-off are ignored, so a past day shows freshness as it was
    // then. A group with no value counts as fully fresh (1f).
    StrengthStats.freshness(history.filter { it.startedAt <= atMoment }, atMoment, { roles[it] }, loads).mapValues { (_, v) -> v ?: 1f }
  }
  val cal = remember(history, atMoment / 60_000) { StrengthStats.calibrating(history, atMoment) }
  var filter by rememberSaveable(tab) { mutableStateOf("all") }
  // Filter and sort reset whenever the tab changes. Freshness starts ascending so the least fresh
  // groups come first; the other tabs start with the highest values.
  var ascending by rememberSaveable(tab) { mutableStateOf(tab == MuscleTab.FRESH) }
  var pickDay by remember { mutableStateOf(false) }
  var help by remember { mutableStateOf(false) }
  if (help) {
    if (tab == MuscleTab.LOAD) OrbeLoadHelpSheet { help = false } else OrbeFreshnessHelpSheet { help = false }
  }
  // The start is inclusive, so D7 covers seven days including the chosen day. For M3 with day 15
  // May, from is 16 February.
  val from = when (span) {
    Span.D7 -> day.minusDays(6)
    Span.D30 -> day.minusDays(29)
    Span.M3 -> day.minusMonths(3).plusDays(1)
    Span.Y1 -> day.minusYears(1).plusDays(1)
    // Runs from 1 January of the chosen day's year.
    Span.YTD -> day.withDayOfYear(1)
  }
  val roleFn: (String) -> Pair<List<String>, List<String>>? = { roles[it] }
  val dayFmt = DateTimeFormatter.ofPattern("d MMMM", Locale.FRENCH)
  val shortFmt = DateTimeFormatter.ofPattern("d MMM", Locale.FRENCH)

  // The filters and rows for the current tab.
  val (filters, rows) = remember(tab, history, roles, epoch, span, fresh, cal, bodyKg) {
    when (tab) {
      MuscleTab.SETS, MuscleTab.VOLUME -> {
        val stats = if (tab == MuscleTab.SETS) MuscleStats.sets(history, from, day, zone, roleFn)
                    else MuscleStats.volume(history, from, day, zone, roleFn, bodyKg)
        val max = stats.values.maxOrNull() ?: 0.0
        val filters = if (tab == MuscleTab.SETS) listOf(
          MFilter("all", "Tous", null), MFilter("low", "Moins", blue), MFilter("high", "Plus", orange))
        else listOf(
          MFilter("all", "Tous", null), MFilter("low", "Faible", blue),
          MFilter("mid", "Moyen", amber), MFilter("high", "Élevé", orange))
        val rows = stats.filterValues { it > 0.0 }.map { (g, v) ->
          val level = (v / max).toFloat()
          val key = if (tab == MuscleTab.SETS) { if (level >= 0.5f) "high" else "low" }
                    else { when { level < 0.34f -> "low"; level < 0.67f -> "mid"; else -> "high" } }
          val color = when (key) { "low" -> blue; "mid" -> amber; else -> orange }
          MRow(g, null, color, if (tab == MuscleTab.SETS) "${F.n0(v)} séries" else "${F.n0(v)} kg", level, key, v)
        }
        filters to rows
      }
      MuscleTab.LOAD -> {
        val loads = MuscleStats.load(history, day, zone, roleFn, bodyKg)
        // Falls back to 1.0 when no group has positive acute load, so bar levels stay at 0 instead
        // of dividing by zero.
        val max = loads.values.maxOfOrNull { it.acute }?.takeIf { it > 0.0 } ?: 1.0
        val filters = listOf(MFilter("all", "Tous", null)) + MuscleStats.LoadStatus.entries.map {
          MFilter(it.name, it.label, loadColors[it]) }
        // Groups with no acute load but a positive weekly average are still listed.
        val rows = loads.filter { it.value.acute > 0.0 || it.value.weeklyAvg > 0.0 }.map { (g, ld) ->
          MRow(g, ld.status.label, loadColors[ld.status]!!, F.n0(ld.acute), (ld.acute / max).toFloat(), ld.status.name, ld.acute)
        }
        filters to rows
      }
      MuscleTab.FRESH -> {
        val filters = FreshFilter.entries.map { MFilter(it.name, it.label, it.color?.let { c -> orbeTone(c) }) }
        // Lists every group, including ones never trained, which show 100 %.
        val rows = MuscleGroup.entries.map { g ->
          val pct = fresh[g] ?: 1f
          val k = freshKind(pct, g in cal)
          val status = if (k == FreshFilter.CAL) "Étalonnage" else freshLabel(pct)
          // Every kind other than CAL must carry a color.
          val color = if (k == FreshFilter.CAL) calGrey else orbeTone(k.color!!)
          MRow(g, status, color, "${(pct * 100).roundToInt()} %", pct, if (k == FreshFilter.ALL) "all" else k.name, pct.toDouble(), last = k == FreshFilter.CAL)
        }
        filters to rows
      }
    }
  }
  // Rows matching the filter; calibrating rows last, then ordered by value.
  val allKey = if (tab == MuscleTab.FRESH) "ALL" else "all"
  // Accepts both the initial saved value "all" and the freshness enum name "ALL", so the default
  // shows every row on every tab.
  val shown = rows.filter { filter == "all" || filter == allKey || it.key == filter }
    .sortedWith(compareBy<MRow> { it.last }.thenBy { if (ascending) it.sort else -it.sort })
  val colorOf: (MuscleGroup) -> Color? = remember(rows, tab) {
    { g -> rows.firstOrNull { it.group == g }?.takeIf { !it.last && (tab != MuscleTab.LOAD || it.key != "CALIBRATING") }
      ?.let {
        // Fixed opacity for freshness; elsewhere stronger with a higher level.
        val a = if (tab == MuscleTab.FRESH) 0.9f else 0.55f + 0.45f * rows.first { x -> x.group == g }.level.coerceIn(0f, 1f)
        it.color.copy(alpha = a)
      } }
  }
  // Muscle groups below 75 % freshness.
  val tired = MuscleGroup.entries.filter { (fresh[it] ?: 1f) < 0.75f }
  val periodTab = tab == MuscleTab.SETS || tab == MuscleTab.VOLUME

  val subtitle = when (tab) {
    MuscleTab.FRESH -> if (day == today) "Fraîcheur à ${F.time(now)}"
                       else "Fraîcheur le ${dayFmt.format(day)}"
    MuscleTab.LOAD  -> "Charge sur 7 jours · ${shortFmt.format(day)}"
    else            -> "Du ${shortFmt.format(from)} au ${shortFmt.format(day)}"
  }
  val atmosphere = Atmosphere.BRAISE
  Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
    OrbePage(
      atmosphere = atmosphere,
      orbSize = 250.dp,
      orbTop = 92.dp,
      spacing = 10.dp,
      header = {
        screenPage(onBack = onBack, title = subtitle, status = "",
        action = { screenPageAction(onClick = { help = true }) },
      )} ,
      content = { screenPageSection(
        rows = shown,
        allKey = allKey,
        tab = tab,
        colors = colorOf,
        filters = filters,
        dayFmt = dayFmt,
        shortFmt = shortFmt,
        pickDay = { pickDay = true },
        filter = filter,
        onFilter = { filter = it },
        ascending = ascending,
        onSort = { ascending = it },
        onTab = { tab = it },
        day = day,
        today = today,
        from = from,
        epoch = epoch,
        periodTab = periodTab,
        history = history,
        span = span,
        onSpan = { span = it },
      )},
    )
    // Fades the list into the background behind the floating nudge.
    Box(Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(120.dp).background(
      Brush.verticalGradient(0f to Color.Transparent, 0.55f to O.bg)))

    // Spoken summary: per-group values for the tab, then the last five sessions.
    val spoken = when (tab) {
      MuscleTab.LOAD -> "Charge musculaire sur 7 jours au $day, par groupe : " +
        rows.joinToString(", ") { "${it.group.label} ${it.value} (${it.status})" }
      MuscleTab.FRESH -> if (history.isEmpty()) "Aucune séance de musculation enregistrée : tous les groupes musculaires sont à 100 % de fraîcheur."
        else "Fraîcheur par groupe le $day : " +
        rows.joinToString(", ") { "${it.group.label} ${it.value}${if (it.last) " (étalonnage)" else ""}" }
      else -> "${tab.label} du $from au $day, par groupe : " +
        rows.sortedByDescending { it.sort }.joinToString(", ") { "${it.group.label} ${it.value}" } +
        ". Groupes sans aucune série : " +
        MuscleGroup.entries.filter { g -> rows.none { it.group == g } }.joinToString(", ") { it.label }
    } + ". Dernières séances : " + history.sortedByDescending { it.startedAt }.take(5).joinToString("; ") { s ->
        "${Instant.ofEpochMilli(s.startedAt).atZone(zone).toLocalDate()} ${s.name} (${s.exercises.joinToString { it.name }})"
      }
    // Short headline for the nudge.
    val headline = when {
      // Checked first so an empty history never reaches the per-tab headlines.
      history.isEmpty() -> "Aucune séance de force enregistrée"
      tab == MuscleTab.FRESH && tired.isEmpty() -> "Tous les muscles récupérés"
      // Up to three tired groups reads as mixed; more than three reads as several fatigued.
      tab == MuscleTab.FRESH -> if (tired.size <= 3) "Fraîcheur contrastée" else "Plusieurs groupes fatigués"
      tab == MuscleTab.LOAD -> if (rows.all { it.key == "CALIBRATING" }) "Charge encore en étalonnage" else "Ta charge par muscle"
      else -> rows.maxByOrNull { it.sort }?.let { "${it.group.label} en tête" } ?: "Pas de série sur la période"
    }
    OrbeFloatingNudge(
      container,
      "muscles:${tab.name}:$day:${span.name}",
      "Activité · ${tab.label}",
      spoken,
      headline,
      null,
      { question, answer -> onNudge(question, answer) },
      Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
    )
  }
  if (pickDay) {
    OrbeSheet(onDismiss = { pickDay = false }, title = "Choisir le jour",
      subtitle = "Fraîcheur et charge au jour choisi") { screenDayPicker(
      day = day,
      today = today,
      onPick = { epoch = it },
      onDone = { pickDay = false },
      dayFmt = dayFmt,
    ) }
  }
}
