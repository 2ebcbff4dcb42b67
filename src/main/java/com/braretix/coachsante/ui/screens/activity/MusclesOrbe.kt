/*
 * Shows per-muscle-group training figures for a chosen day and period: sets, volume, load or
 * freshness, drawn on a body map, as filter chips and as one row per group. The screen composable
 * reads the strength history and health state, derives rows and filter chips for the current tab,
 * and keeps all screen state in MutableState objects. It passes those objects to small
 * LazyListScope builders, which read and write them through the get and set helpers. Tab, span and
 * day are saveable; the filter and sort direction are remembered with the tab as key, so they
 * reset whenever the tab changes. The same rows also feed a spoken summary and a headline for a
 * floating nudge. Two help sheets explain the freshness and load statuses, and the freshness sheet
 * includes a drawn recovery curve.
 */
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.strength.WorkoutSession
import com.braretix.coachsante.ui.orbe.GlassButton
import com.braretix.coachsante.ui.orbe.OrbeDetailHeader
import com.braretix.coachsante.ui.theme.Lucide
import com.braretix.coachsante.ui.screens.bleed
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.pillShape
import com.braretix.coachsante.ui.theme.Inter
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import com.braretix.coachsante.ui.theme.inter
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Icon
import androidx.compose.ui.text.style.TextAlign
import com.braretix.coachsante.ui.orbe.PillShape
import kotlin.math.min
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.Canvas
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.foundation.clickable
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import com.braretix.coachsante.ui.components.MuscleThumb
import com.braretix.coachsante.ui.orbe.OrbeButton
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import com.braretix.coachsante.strength.MuscleStats.LoadStatus

/**
 * Shorter tab captions for the slider chips; a tab missing from this map falls back to its own
 * label where the chips are built.
 */
private val shortTab = mapOf(
  MuscleTab.SETS to "Séries",
  MuscleTab.VOLUME to "Volume",
  MuscleTab.LOAD to "Charge",
  MuscleTab.FRESH to "Fraîcheur",
)

/**
 * A getter, so the grey is rebuilt on each access; it marks calibrating groups in the rows and on
 * the calibration line of the freshness help.
 */
private val calGrey get() = O.gray(0xFF9A9CA4)

@Composable
fun OrbeMuscleGroupsScreen(container: AppContainer, onBack: () -> Unit, onLoad: () -> Unit, onNudge: (String, String) -> Unit) {
  val space = container.space
  // Keyed on space so the history flow is obtained once per space instead of on every
  // recomposition; until the flow first emits, history is an empty list.
  val history by remember(space) { container.space.strength.observeHistory() }.collectAsStateWithLifecycle(initialValue = emptyList())
  val bodyKg = rememberBodyKg(container)
  // Primary and secondary muscles of each exercise seen in the session history.
  val roles by produceState(initialValue = emptyMap<String, Pair<List<String>, List<String>>>(), history) {
    // distinct() looks up each exercise id only once, and ids the exercise catalogue does not
    // return are dropped by mapNotNull, so roleFn gives null for them; the block reruns whenever
    // history changes because history is the produceState key.
    value = history.flatMap { s -> s.exercises.map { it.exerciseId } }
      .distinct().mapNotNull { id -> container.exercises.byId(id)?.let { id to (it.primary to it.secondary) } }.toMap()
  }
  // Saveable, so the tab, span and day survive activity recreation; the screen opens on FRESH with
  // a 30-day span.
  val tabState = rememberSaveable { mutableStateOf(MuscleTab.FRESH) }
  var tab by tabState
  val spanState = rememberSaveable { mutableStateOf(Span.D30) }
  var span by spanState
  // Selected day, saved as an epoch day.
  val epochState = rememberSaveable { mutableStateOf(LogicalDay.today().toEpochDay()) }
  var epoch by epochState
  // The day is rebuilt from the stored epoch day on every recomposition, and the arrows and the
  // picker only write the epoch number.
  val day = LocalDate.ofEpochDay(epoch)
  val today = LogicalDay.today()
  // Cut-off instant: now for today, else the last millisecond of the chosen day.
  val zone = java.time.ZoneId.systemDefault()
  val now = System.currentTimeMillis()
  // Example: for yesterday, day.plusDays(1) is today; today's start in the system zone minus 1 ms
  // is yesterday's last millisecond, so sessions from all of yesterday count and none from today.
  val atMoment = if (day == today) now else day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() - 1
  // Freshness is recomputed each minute and whenever the health data is updated.
  val healthState by container.health.state.collectAsStateWithLifecycle()
  // Dividing by 60 000 turns the cut-off into a minute number, so the block reruns only when a
  // recomposition lands in a new minute; for a past day atMoment is fixed and this key never
  // moves.
  val fresh = remember(history, roles, atMoment / 60_000, healthState.updatedAt) {
    // Endurance loads come from the last 130 health days, together with the set of workouts linked
    // to sessions that contain at least one exercise.
    val loads = com.braretix.coachsante.sport.EnduranceFatigue.loads(healthState.days.takeLast(130), history.filter { it.exercises.isNotEmpty() }.mapNotNull { it.linkedWorkout }.toSet())
    // Sessions started after the cut-off are left out, exercise roles come from the produced map,
    // and a group whose freshness comes back null is treated as 1f, fully fresh.
    StrengthStats.freshness(history.filter { it.startedAt <= atMoment }, atMoment, { roles[it] }, loads).mapValues { (_, v) -> v ?: 1f }
  }
  // Used as a collection of calibrating groups through `g in cal` when the FRESH rows are built.
  val cal = remember(history, atMoment / 60_000) { StrengthStats.calibrating(history, atMoment) }
  // Keyed on tab, so a tab switch restarts from the "all" filter and from the tab's default order:
  // ascending (least fresh first) on FRESH, descending on the others.
  val filterState = rememberSaveable(tab) { mutableStateOf("all") }
  var filter by filterState
  val ascendingState = rememberSaveable(tab) { mutableStateOf(tab == MuscleTab.FRESH) }
  var ascending by ascendingState
  // Plain remember, not saveable, so the day picker and help sheets do not reopen after the
  // activity is recreated.
  val pickDayState = remember { mutableStateOf(false) }
  var pickDay by pickDayState
  val helpState = remember { mutableStateOf(false) }
  var help by helpState
  // The header offers the help button only on FRESH and LOAD, so the freshness sheet here is
  // reached from FRESH.
  if (help) {
    if (tab == MuscleTab.LOAD) OrbeLoadHelpSheet { help = false } else OrbeFreshnessHelpSheet { help = false }
  }
  // Every span ends on the chosen day and includes it: D7 gives day minus 6, which covers seven
  // days. M3 and Y1 step one day forward so a full three months or year is covered without
  // counting the boundary day twice. YTD starts on 1 January of the chosen day's year.
  val from = when (span) {
    Span.D7 -> day.minusDays(6)
    Span.D30 -> day.minusDays(29)
    Span.M3 -> day.minusMonths(3).plusDays(1)
    Span.Y1 -> day.minusYears(1).plusDays(1)
    Span.YTD -> day.withDayOfYear(1)
  }
  // Function view of the roles map handed to the MuscleStats calls; it returns null for exercise
  // ids missing from the map.
  val roleFn: (String) -> Pair<List<String>, List<String>>? = { roles[it] }
  // French month names: dayFmt writes the full month, shortFmt the abbreviated one.
  val dayFmt = DateTimeFormatter.ofPattern("d MMMM", Locale.FRENCH)
  val shortFmt = DateTimeFormatter.ofPattern("d MMM", Locale.FRENCH)

  // The filters and rows for the current tab.
  val (filters, rows) = remember(tab, history, roles, epoch, span, fresh, cal, bodyKg) {
    when (tab) {
      MuscleTab.SETS, MuscleTab.VOLUME -> {
        // Both maps cover the from..day range in the given zone; volume also takes body weight.
        val stats = if (tab == MuscleTab.SETS) MuscleStats.sets(history, from, day, zone, roleFn)
                    else MuscleStats.volume(history, from, day, zone, roleFn, bodyKg)
        // If every value is zero, the filter below drops all rows, so the division by max never
        // runs with max at zero.
        val max = stats.values.maxOrNull() ?: 0.0
        val filters = if (tab == MuscleTab.SETS) listOf(
          MFilter("all", "Tous", null), MFilter("low", "Moins", blue), MFilter("high", "Plus", orange))
        else listOf(
          MFilter("all", "Tous", null), MFilter("low", "Faible", blue),
          MFilter("mid", "Moyen", amber), MFilter("high", "Élevé", orange))
        val rows = stats.filterValues { it > 0.0 }.map { (g, v) ->
          val level = (v / max).toFloat()
          // level is a group's share of the busiest group. Example on VOLUME: with a max of 1 000
          // kg, a group at 300 kg has level 0.3, which is under 0.34, so it gets key "low" and
          // blue. On SETS, any group at half the top count or more is "high".
          val key = if (tab == MuscleTab.SETS) { if (level >= 0.5f) "high" else "low" }
                    else { when { level < 0.34f -> "low"; level < 0.67f -> "mid"; else -> "high" } }
          // "high" and anything else fall through to orange; SETS never produces the "mid" key.
          val color = when (key) { "low" -> blue; "mid" -> amber; else -> orange }
          // The value text is the rounded figure with its unit, level drives the bars and the map
          // opacity, and the raw v is kept as the sort key.
          MRow(g, null, color, if (tab == MuscleTab.SETS) "${F.n0(v)} séries" else "${F.n0(v)} kg", level, key, v)
        }
        filters to rows
      }
      MuscleTab.LOAD -> {
        // Load is computed per group for the window ending on the chosen day; the period span
        // plays no part on this tab.
        val loads = MuscleStats.load(history, day, zone, roleFn, bodyKg)
        // Acute loads are scaled by the highest acute load; when none is above zero, 1.0 is used
        // so the division stays defined and every level reads 0.
        val max = loads.values.maxOfOrNull { it.acute }?.takeIf { it > 0.0 } ?: 1.0
        // After the "all" chip comes one chip per LoadStatus, keyed by the enum name, which is
        // also the key each row stores.
        val filters = listOf(MFilter("all", "Tous", null)) + MuscleStats.LoadStatus.entries.map {
          MFilter(it.name, it.label, loadColors[it]) }
        // A group with no acute load but a non-zero weekly average still gets a row, with level 0;
        // the `!!` requires loadColors to hold a colour for every status the rows use.
        val rows = loads.filter { it.value.acute > 0.0 || it.value.weeklyAvg > 0.0 }.map { (g, ld) ->
          MRow(g, ld.status.label, loadColors[ld.status]!!, F.n0(ld.acute), (ld.acute / max).toFloat(), ld.status.name, ld.acute)
        }
        filters to rows
      }
      MuscleTab.FRESH -> {
        // FRESH filter keys are FreshFilter names, so its all-chip has key "ALL", which allKey
        // below matches.
        val filters = FreshFilter.entries.map { MFilter(it.name, it.label, it.color?.let { c -> orbeTone(c) }) }
        // Unlike the other tabs, every muscle group gets a row, and a group missing from fresh
        // counts as 100 %.
        val rows = MuscleGroup.entries.map { g ->
          val pct = fresh[g] ?: 1f
          // freshKind picks the bucket from the percentage and the calibration flag; calibrating
          // rows then take the grey label and colour, and last = true sends them below the others.
          val k = freshKind(pct, g in cal)
          val status = if (k == FreshFilter.CAL) "Étalonnage" else freshLabel(pct)
          val color = if (k == FreshFilter.CAL) calGrey else orbeTone(k.color!!)
          // Example: pct 0.62 gives the text "62 %", level 0.62 and sort 0.62. A row of the ALL
          // kind stores key "all", so it drops out whenever a specific chip is selected.
          MRow(g, status, color, "${(pct * 100).roundToInt()} %", pct, if (k == FreshFilter.ALL) "all" else k.name, pct.toDouble(), last = k == FreshFilter.CAL)
        }
        filters to rows
      }
    }
  }
  // Rows matching the filter; calibrating rows last, then ordered by value.
  val allKey = if (tab == MuscleTab.FRESH) "ALL" else "all"
  // The filter is "all" right after a tab change and becomes "ALL" once the FRESH all-chip is
  // tapped; both values show every row.
  val shown = rows.filter { filter == "all" || filter == allKey || it.key == filter }
    .sortedWith(compareBy<MRow> { it.last }.thenBy { if (ascending) it.sort else -it.sort })
  // Colour lookup for the body map. It returns null for groups without a row, for calibrating rows
  // and for LOAD rows still calibrating, and BodyPlate paints those in its neutral fill.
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
  // Only SETS and VOLUME cover a period; on the other tabs the date row steps one day at a time
  // and opens the day picker.
  val periodTab = tab == MuscleTab.SETS || tab == MuscleTab.VOLUME

  // The LOAD subtitle names only the end day, because its window does not depend on the span; the
  // period tabs show the whole from..day range.
  val subtitle = when (tab) {
    MuscleTab.FRESH -> if (day == today) "Fraîcheur à ${F.time(now)}"
                       else "Fraîcheur le ${dayFmt.format(day)}"
    MuscleTab.LOAD  -> "Charge sur 7 jours · ${shortFmt.format(day)}"
    else            -> "Du ${shortFmt.format(from)} au ${shortFmt.format(day)}"
  }
  val atmosphere = Atmosphere.BRAISE
  // The Box stacks the scrolling page, a bottom fade and the floating nudge.
  Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
    OrbePage(
      atmosphere = atmosphere,
      orbSize = 250.dp,
      orbTop = 92.dp,
      spacing = 10.dp,
      header = {
        muscleGroupsHeader(onBack = onBack, subtitle = subtitle, tab = tabState, help = helpState)
      },
      content = {
        // Tab slider, body map, filter chips, date navigation, sort line, then one row per group.
        item(key = "tabs") {
          // Each chip takes an equal width through weight(1f); tapping only writes the tab, and
          // the tab-keyed filter and sort then reset on the next composition.
          Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            MuscleTab.entries.forEach { t -> SliderChip(shortTab[t] ?: t.label, t == tab, Modifier.weight(1f)) { selectMuscleTab(t, tabState) } }
          }
        }
        item(key = "body") { muscleBodyItem(colorOf, tabState) }
        item(key = "filters-$tab") { filterRow(filters, allKey, filterState) }
        DateNavigationItem(spanState, periodTab, shortFmt, from, day, epochState, today, pickDayState, dayFmt)
        muscleFilterItem(filters, ascendingState, allKey, filterState, tabState)
        shown.forEach { muscleRowItem(it, tabState) }
      },
    )
    // Fades the list into the background colour over its last 120 dp, so rows do not end sharply
    // behind the floating nudge.
    Box(Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(120.dp).background(
      Brush.verticalGradient(0f to Color.Transparent, 0.55f to O.bg)))

    // Spoken summary: per-group values for the tab, then the last five sessions.
    val spoken = when (tab) {
      // Here `$day` and `$from` print in ISO form, not in the French display formats; each row
      // adds its display value and status.
      MuscleTab.LOAD -> "Charge musculaire sur 7 jours au $day, par groupe : " +
        rows.joinToString(", ") { "${it.group.label} ${it.value} (${it.status})" }
      // On FRESH with an empty history, a fixed sentence replaces the per-group list. The period
      // tabs list groups from highest to lowest, then name the groups that have no row.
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
      // Branch order matters: an empty history wins on every tab. On FRESH, up to three tired
      // groups give "Fraîcheur contrastée" and four or more give "Plusieurs groupes fatigués".
      history.isEmpty() -> "Aucune séance de force enregistrée"
      tab == MuscleTab.FRESH && tired.isEmpty() -> "Tous les muscles récupérés"
      tab == MuscleTab.FRESH -> if (tired.size <= 3) "Fraîcheur contrastée" else "Plusieurs groupes fatigués"
      // rows.all is true on an empty list, so LOAD with no rows also reports that calibration is
      // still running.
      tab == MuscleTab.LOAD -> if (rows.all { it.key == "CALIBRATING" }) "Charge encore en étalonnage" else "Ta charge par muscle"
      else -> rows.maxByOrNull { it.sort }?.let { "${it.group.label} en tête" } ?: "Pas de série sur la période"
    }
    // The id joins tab, day and span, so each combination is its own nudge; questions and answers
    // come back through onNudge.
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
  // Shown while pickDay is true; it closes on dismiss, or when a day row writes false after
  // selecting a day.
  if (pickDay) {
    OrbeSheet(onDismiss = { pickDay = false }, title = "Choisir le jour",
      subtitle = "Fraîcheur et charge au jour choisi") { OrbeMuscleGroupsDayRows(
      today = today,
      day = day,
      epochState = epochState,
      pickDayState = pickDayState,
      dayFmt = dayFmt,
    ) }
  }
}

private fun historyOf(history: State<List<WorkoutSession>>) = history.value

private fun rolesOf(roles: State<Map<String, Pair<List<String>, List<String>>>>) = roles.value

/**
 * These helpers read and write the MutableState objects shared with the list builders, so a change
 * made in a click handler deep in the list reaches the screen composable.
 */
private fun tabOf(tab: MutableState<MuscleTab>) = tab.value
private fun setTab(tab: MutableState<MuscleTab>, value: MuscleTab) { tab.value = value }
private fun spanOf(span: MutableState<Span>) = span.value
private fun setSpan(span: MutableState<Span>, value: Span) { span.value = value }
private fun epochOf(epoch: MutableState<Long>) = epoch.value
private fun setEpoch(epoch: MutableState<Long>, value: Long) { epoch.value = value }
private fun healthOf(health: State<HealthState>) = health.value
private fun filterOf(filter: MutableState<String>) = filter.value
private fun setFilter(filter: MutableState<String>, value: String) { filter.value = value }
private fun ascendingOf(ascending: MutableState<Boolean>) = ascending.value
private fun setAscending(ascending: MutableState<Boolean>, value: Boolean) { ascending.value = value }
private fun pickDayOf(pickDay: MutableState<Boolean>) = pickDay.value
private fun setPickDay(pickDay: MutableState<Boolean>, value: Boolean) { pickDay.value = value }
private fun helpOf(help: MutableState<Boolean>) = help.value
private fun setHelp(help: MutableState<Boolean>, value: Boolean) { help.value = value }

// Header of the muscle groups screen; the status help button is shown only on the FRESH and LOAD tabs.
@Composable
private fun muscleGroupsHeader(
    onBack: () -> Unit,
    subtitle: String,
    tab: MutableState<MuscleTab>,
    help: MutableState<Boolean>,
) {
    val headerAction: (@Composable () -> Unit)? =
        if (tabOf(tab) == MuscleTab.FRESH || tabOf(tab) == MuscleTab.LOAD) {
            {
                // remember keeps a single click lambda for this slot instead of creating a new one
                // on every recomposition.
                val showHelp = remember { { setHelp(help, true) } }
                GlassButton(Lucide.circleHelp, "Que veulent dire les statuts ?", showHelp)
            }
        } else null
    OrbeDetailHeader(title = "Groupes musculaires", onBack = onBack, subtitle = subtitle, content = headerAction)
}

/**
 * Only the tab is written; the filter and the sort direction are reset by their tab keys in the
 * screen composable.
 */
private fun selectMuscleTab(tab: MuscleTab, tabState: MutableState<MuscleTab>) {
    setTab(tabState, tab)
}

@Composable
private fun LazyItemScope.muscleBodyItem(
    mapColors: (MuscleGroup) -> Color?,
    tabState: MutableState<MuscleTab>,
) {
    // The plate glow follows the tab: one colour for freshness, an orange accent for the other
    // tabs.
    val glow = if (tabOf(tabState) == MuscleTab.FRESH) O.normal else O.accent(0xFFFF8A3D)
    BodyPlate(colorOf = mapColors, glow = glow)
}

@Composable
private fun LazyItemScope.filterRow(
    filters: List<MFilter>,
    allKey: String,
    filterState: MutableState<String>,
) {
    // Filter chips in a horizontal scroll, bleeding to the screen edges
    Row(
        Modifier
            .bleed(20.dp)
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        filters.forEach { f ->
            val isOn = f.key == filterOf(filterState) || (filterOf(filterState) == "all" && f.key == allKey)
            Row(
                Modifier
                    .height(34.dp)
                    .clip(pillShape)
                    .background(if (isOn) O.text else O.w(0x0FFFFFFF))
                    .border(1.dp, if (isOn) Color.Transparent else O.w(0x1AFFFFFF), pillShape)
                    .coachClickable { setFilter(filterState, f.key) }
                    .padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Muscle color dot if the filter represents a group
                if (!isOn) {
                    // Chips without a colour, such as the all-chips, show text only, and an active
                    // chip hides its dot.
                    f.color?.let { dotColor ->
                        Box(Modifier.size(7.dp).clip(CircleShape).background(dotColor))
                        Spacer(Modifier.width(7.dp))
                    }
                }
                // An active chip inverts its colours, with text in the background colour on a
                // text-coloured pill.
                Text(f.label, style = TextStyle(color = if (isOn) O.bg else O.muted, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = inter))
            }
        }
    }
}

// ----- Date navigation (shifter d'une periode ⇄ changer de jour)

private fun LazyListScope.DateNavigationItem(
  spanState: MutableState<Span>,
  periodTab: Boolean,
  shortFmt: DateTimeFormatter,
  from: LocalDate,
  day: LocalDate,
  epochState: MutableState<Long>,
  today: LocalDate,
  pickDayState: MutableState<Boolean>,
  dayFmt: DateTimeFormatter,
) {
  item {
    Column {
      // Flèche de recul/avance + chips de période ou titre du jour.
      val currentSpan = spanState.value
      // Arrow step in period mode. Example: on D30, one step back moves the end day 30 days
      // earlier, so the new window ends just before the old one began. M3 uses a fixed 91 days and
      // Y1 and YTD use 365, so those windows need not match calendar months or years.
      val days: Long = when (currentSpan) {
        Span.D7 -> 7L
        Span.D30 -> 30L
        Span.M3 -> 91L
        Span.Y1, Span.YTD -> 365L
      }
      // Forward is disabled when the day is today; stepForwardDay also clamps, so a long step
      // never lands after today.
      val canGoForward = day < today
      Row(
        modifier = Modifier.bleed(8.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // The back arrow is always enabled; it moves by the span's day count in period mode and by
        // one day otherwise.
        RoundArrow(
          Lucide.chevronLeft,
          if (periodTab) "Période précédente" else "Jour précédent",
          true,
          { stepBackDay(day, periodTab, days, epochState) },
          40.dp,
        )
        if (periodTab) {
          // Period chips row
          Row(
            modifier = Modifier
              .weight(1f)
              .height(40.dp)
              .clip(pillShape)
              .background(O.w(0x0FFFFFFFL))
              .border(1.dp, O.w(0x14FFFFFFL), pillShape)
              .padding(3.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
          ) {
            // One equal-width chip per Span; tapping only changes the span, and `from` is
            // recomputed from it in the screen composable.
            Span.entries.forEach { span ->
              val isActive = span == spanState.value
              Box(
                modifier = Modifier
                  .weight(1f)
                  .fillMaxHeight()
                  .clip(pillShape)
                  .background(if (isActive) O.text else androidx.compose.ui.graphics.Color.Transparent)
                  .coachClickable { selectSpan(span, spanState) },
                contentAlignment = Alignment.Center,
              ) {
                Text(
                  span.label,
                  style = androidx.compose.ui.text.TextStyle(
                    color = if (isActive) O.bg else O.text2,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = inter,
                  ),
                )
              }
            }
          }
        } else {
          // Day mode : tappable title, opens date picker
          Row(
            modifier = Modifier
              .weight(1f)
              .height(40.dp)
              .clip(pillShape)
              .background(O.w(0x0FFFFFFFL))
              .border(1.dp, O.w(0x14FFFFFFL), pillShape)
              .coachClickable { pickDayState.value = true },
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
          ) {
            // Today and yesterday get a relative prefix; older days show the date alone.
            val prefix = when (day) {
              today -> "Aujourd'hui, "
              today.minusDays(1) -> "Hier, "
              else -> ""
            }
            Text(
              "$prefix${dayFmt.format(day)}",
              style = OType.bodyStrong.copy(fontSize = 14.sp),
            )
            Spacer(Modifier.width(8.dp))
            Icon(
              Lucide.calendar,
              contentDescription = null,
              modifier = Modifier.size(16.dp),
              tint = O.text2,
            )
          }
        }
        RoundArrow(
          Lucide.chevronRight,
          if (periodTab) "Période suivante" else "Jour suivant",
          canGoForward,
          { stepForwardDay(today, day, periodTab, days, epochState) },
          40.dp,
        )
      }
      // Période shown as a context line below the nav.
      if (periodTab) {
        // Spells out the covered range, because the chips show only the span name.
        Text(
          "Du ${shortFmt.format(from)} au ${shortFmt.format(day)}",
          style = OType.small.copy(color = O.text3, textAlign = TextAlign.Center),
          modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp),
        )
      }
    }
  }
}

private fun nudgeMuscles(onNudge: (String, String) -> Unit, day: LocalDate, facts: String, tab: MutableState<MuscleTab>, t: String, d: String?) {
  onNudge("nudge:muscles:${tabOf(tab).name}:$day", "$t\n\n${d ?: ""}\n\n\u27e6Contexte pour Halyn\u27e7\n$facts")
}

/**
 * Example: in period mode on D7, a day X moves to X minus 7; in day mode it moves to X minus 1. No
 * lower bound is applied.
 */
private fun stepBackDay(day: LocalDate, periodTab: Boolean, step: Long, epoch: MutableState<Long>) {
  setEpoch(epoch, day.minusDays(if (periodTab) step else 1).toEpochDay())
}

/** Avance d'un pas sans jamais dépasser aujourd'hui. */
private fun stepForwardDay(today: LocalDate, day: LocalDate, periodTab: Boolean, step: Long, epoch: MutableState<Long>) {
  // Example: the day is three days before today and the span is D7; day plus 7 would be four days
  // after today, so min keeps today's epoch day.
  setEpoch(epoch, min(today.toEpochDay(), day.plusDays(if (periodTab) step else 1).toEpochDay()))
}

private fun selectSpan(span: Span, spanState: MutableState<Span>) {
  setSpan(spanState, span)
}

private fun LazyListScope.muscleFilterItem(
  filters: List<MFilter>,
  ascending: MutableState<Boolean>,
  allKey: String,
  filter: MutableState<String>,
  tab: MutableState<MuscleTab>,
) {
  item {
    Row(Modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
      // The section title shows the active filter's label; both all-keys fall back to "Tous les
      // muscles".
      Text(
        filters.firstOrNull { it.key == filterOf(filter) && it.key != allKey && it.key != "all" }?.label ?: "Tous les muscles",
        style = OType.section,
        modifier = Modifier.weight(1f),
      )
      Row(
        Modifier.height(30.dp)
          .clip(PillShape)
          .background(O.w(0x0FFFFFFFL))
          .border(1.dp, O.w(0x1FFFFFFFL), PillShape)
          .coachClickable(onClick = { setAscending(ascending, !ascendingOf(ascending)) })
          .semantics { contentDescription = "Inverser le tri" }
          .padding(start = 8.dp, end = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Icon(Lucide.arrowUpDown, null, Modifier.size(15.dp), tint = O.text)
        Spacer(Modifier.width(6.dp))
        Text(
          if (tabOf(tab) == MuscleTab.FRESH) {
            if (!ascendingOf(ascending)) "Plus frais d'abord" else "Moins frais d'abord"
          } else {
            if (!ascendingOf(ascending)) "Plus haut d'abord" else "Plus bas d'abord"
          },
          style = OType.small.copy(color = O.text, fontWeight = FontWeight.Medium),
        )
      }
    }
  }
}

private fun LazyListScope.muscleRowItem(row: MRow, tab: MutableState<MuscleTab>) {
  item {
    // Highlighting needs both the FRESH tab and a row colour equal to the alert colour; rows on
    // other tabs are never highlighted.
    MuscleRowPlate(
      row,
      highlight = tabOf(tab) == MuscleTab.FRESH && row.color == O.alert,
    )
  }
}

// Day picker rows of the muscle groups sheet: one tappable row per day of the last two weeks,
// with a check mark on the selected day. Tapping a row selects that day and closes the picker.
@Composable
private fun ColumnScope.OrbeMuscleGroupsDayRows(today: LocalDate, day: LocalDate, epochState: MutableState<Long>, pickDayState: MutableState<Boolean>, dayFmt: DateTimeFormatter) {
    // Fourteen days, counting back from today; a selected day older than that shows no check mark.
    val days = (0..13).map { today.minusDays(it.toLong()) }
    days.forEach { d ->
        val selected = d == day
        Row(
            Modifier
                .fillMaxWidth()
                .height(46.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(O.w(if (selected) 0x1AFFFFFFL else 0x08FFFFFFL))
                .border(
                    1.dp,
                    O.w(if (selected) 0x29FFFFFFL else 0x0FFFFFFFL),
                    RoundedCornerShape(16.dp)
                )
                .coachClickable {
                    // Writing both states selects the day and closes the sheet with a single tap.
                    epochState.value = d.toEpochDay()
                    pickDayState.value = false
                }
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            val prefix = when (d) {
                today -> "Aujourd'hui, "
                today.minusDays(1) -> "Hier, "
                else -> ""
            }
            Text(
                prefix + dayFmt.format(d),
                style = OType.body.copy(fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal),
                modifier = Modifier.weight(1f)
            )
            if (selected) Icon(Lucide.check, null, Modifier.size(18.dp), tint = O.effortSoft)
        }
    }
}

// The body plate: a framed box holding the front and back muscle drawings side by side,
// each with a caption, with the muscle groups coloured through the supplied colour lookup.
@Composable
private fun BodyPlate(colorOf: (MuscleGroup) -> Color?, glow: Color) {
    // The drawings get 226 dp of height, and the box adds 32 dp for the top padding and the
    // captions.
    val bodyMaxH = 226.dp
    Box(
        Modifier
            .bleed(4.dp)
            .fillMaxWidth()
            .height(bodyMaxH + 32.dp)
            .clip(RoundedCornerShape(28.dp))
            .background(O.surface(0x9E141620))
            .blurGlow(glow, 0.10f, 0.5f, 0.5f, 70.dp)
            .border(1.dp, O.w(0x1AFFFFFF), RoundedCornerShape(28.dp))
            .semantics { contentDescription = "Carte des groupes musculaires, vue de face et de dos" },
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            Modifier.fillMaxWidth().padding(top = 8.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            // true comes first, so the front view sits on the left and the back view on the right.
            listOf(true, false).forEach { front ->
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Canvas(Modifier.size(128.dp, bodyMaxH)) {
                        val vb = if (front) {
                            Rect(0f, 95f, 727f, 1375f)        // panneau avant : x 0→727
                        } else {
                            Rect(718f, 95f, 1445f, 1375f)     // panneau arrière : x 718→1445
                        }
                        // Fit the panel into the canvas, keeping its aspect ratio, and centre it
                        val s = min(size.width / (vb.right - vb.left), size.height / (vb.bottom - vb.top))
                        val ox = (size.width - (vb.right - vb.left) * s) / 2f - vb.left * s
                        val oy = (size.height - (vb.bottom - vb.top) * s) / 2f - vb.top * s
                        translate(ox, oy) {
                            scale(s, s, pivot = Offset.Zero) {
                                // Each entry pairs a body part with a path in panel coordinates;
                                // parts with no group, or whose group gets a null colour, receive
                                // the faint default fill.
                                val plate = if (front) OrbeBodyPaths.front else OrbeBodyPaths.back
                                plate.forEach { (part, path) ->
                                    val c = part.group?.let(colorOf) ?: O.w(0x1CFFFFFF)
                                    drawPath(path, color = c)
                                    // The outline is drawn inside the scale, so its 2.5 width is
                                    // in panel units and shrinks with s.
                                    drawPath(path, color = O.scrim(0x73000000), style = Stroke(width = 2.5f))
                                }
                            }
                        }
                    }
                    Text(
                        if (front) "AVANT" else "ARRIÈRE",
                        style = OType.tileLabel.copy(color = O.text3, letterSpacing = 1.2.sp),
                        modifier = Modifier.padding(top = 2.dp),
                    )
                }
            }
        }
    }
}


@Composable
private fun SliderChip(text: String, active: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val shape = RoundedCornerShape(10.dp)
    // An active chip gets a surface fill and ink-coloured text; an inactive one stays transparent
    // with a fainter border.
    Box(
        modifier
            .clip(shape)
            .background(if (active) O.surface(3861439840L) else Color.Transparent)
            .border(1.dp, if (active) O.w(389310303L) else O.w(318767103L), shape)
            .clickable { onClick() }
            .padding(vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, style = OType.body.copy(fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
            color = if (active) O.ink else O.w(589505315L))
    }
}

@Composable
private fun MuscleRowPlate(r: MRow, highlight: Boolean) {
    val shape = RoundedCornerShape(22.dp)
    val neutral = if (r.last) calGrey else r.color   // « Non travaillés » → gris
    // mergeDescendants makes accessibility services read the name, status and value of the row as
    // one item.
    Row(
        Modifier
            .bleed(4.dp).fillMaxWidth().height(60.dp)
            .clip(shape)
            .background(O.surface(if (highlight) 3642497058L else 3423868448L))
            .border(1.dp,
                if (highlight) O.alert.copy(alpha = 0.18f) else O.w(352321535L), shape)
            .semantics(mergeDescendants = true) {}
            .padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Pastille teintée neutre portant la silhouette de la zone musculaire
        Box(
            Modifier.size(40.dp).clip(RoundedCornerShape(12.dp)).background(neutral.copy(alpha = 0.1f)),
            contentAlignment = Alignment.Center,
        ) {
            val g = r.group
            // Calibrating rows draw the thumbnail in a fixed grey; other rows use the row colour.
            MuscleThumb(g, if (r.last) O.gray(4285230453L) else neutral, Modifier.size(30.dp))
        }
        Column(Modifier.weight(1f)) {
            Text(r.group.label, style = OType.bodyStrong.copy(fontSize = 16.sp), maxLines = 1)
            Text(
                buildAnnotatedString {
                    // When a status is present it is prefixed in the row colour; SETS and VOLUME
                    // rows have none and show only the value.
                    r.status?.let { withStyle(SpanStyle(color = neutral)) { append(it + " · ") } }
                    append(r.value)
                },
                style = OType.body.copy(fontSize = 14.sp, fontWeight = FontWeight.Medium),
                maxLines = 1,
            )
        }
        // 5 barres d'intensité (charge) — garde la vraie charge même « Non travaillés »
        val filled = (r.level * 5).roundToInt().coerceIn(if (r.level > 0f) 1 else 0, 5)
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
            for (i in 0 until 5) {
                val on = i < filled
                Box(
                    Modifier.size(9.dp, 28.dp).clip(RoundedCornerShape(5.dp))
                        .background(
                            when {
                                !on -> O.w(318767103L)
                                // The highest lit bar takes the full colour and the lower lit bars
                                // 60 % alpha, so the top of the reading stands out.
                                i == filled - 1 -> neutral
                                else -> neutral.copy(alpha = 0.6f)
                            }
                        )
                )
            }
        }
    }
}

// ── Notches : 5 segments, le dernier palier atteint en pleine couleur ────────

@Composable
private fun Notches(lit: Int, color: Color, all: Boolean = false) {
    Row(
        modifier = Modifier.padding(top = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        repeat(5) { i ->
            val col = when {
                all -> color.copy(alpha = .35f)
                i >= lit -> O.w(0x14FFFFFF)   // trou : diff. de fond
                i == lit - 1 -> color
                else -> color.copy(alpha = .6f)
            }
            Box(
                Modifier
                    .size(5.dp, 16.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(col),
            )
        }
    }
}

// ── Ligne d'aide (libellé + plage coloré · courte description) ───────────────

@Composable
private fun HelpLine(
    title: String,
    range: String?,
    color: Color,
    text: String,
    glyph: @Composable () -> Unit,
) {
    // Glyph slot on the left, then a title with an optional coloured range, then a caption with
    // the description.
    Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
        glyph()
        Column {
            Text(
                buildAnnotatedString {
                    append(title)
                    // Without a range the title stands alone, as on the calibration line and on
                    // every load status.
                    if (range != null) {
                        withStyle(SpanStyle(color = color, fontWeight = FontWeight.Medium)) {
                            append(" · $range")
                        }
                    }
                },
                style = OType.bodyStrong,
            )
            Text(text, style = OType.caption.copy(lineHeight = 19.sp))
        }
    }
}

// Help sheet explaining the recovery states of a muscle.
@Composable
private fun OrbeFreshnessHelpSheet(onDismiss: () -> Unit) {
    OrbeSheet(onDismiss, "La fraîcheur musculaire") {
        Text("Juste après une séance, un muscle baisse selon ses séries et ta charge par rapport à d'habitude (10 séries de pecs : vers 45 %). Un muscle secondaire compte pour un tiers, et le triceps se fatigue un peu sur les exercices de pecs (le biceps sur ceux de dos). Les épaules, avec leurs trois faisceaux, demandent plus de séries. Remontée à 100 % en 36 à 72 h ; plusieurs séances s'additionnent.", style = OType.body.copy(color = O.muted, fontSize = 14.sp, lineHeight = 20.sp))
        // Draws the two cases quoted in the text above: 4 and 10 sets of chest work.
        RecoveryCurve()
        Column(verticalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.padding(top = 4.dp)) {
            HelpLine("Récupéré(e)", "75 à 100 %", O.normal, "Le muscle est prêt : tu peux le retravailler normalement.") { MGlyph(Modifier.size(14.dp)) }
            HelpLine("Fatigue", "40 à 74 %", O.warn, "Encore en récupération : une séance légère passe, évite le très lourd.") { MGlyph(Modifier.size(14.dp)) }
            HelpLine("Épuisé(e)", "moins de 40 %", O.alert, "Travaillé il y a peu : laisse-lui encore du temps avant de le recharger.") { MGlyph(Modifier.size(14.dp)) }
            HelpLine("Étalonnage", null, calGrey, "Halyn n'a pas encore assez d'historique sur ce muscle (moins de 3 séances en 28 jours) pour juger finement sa récupération. Il reste neutre sur le schéma ; s'il est fatigué, c'est la fatigue qui s'affiche.") { MGlyph(Modifier.size(14.dp)) }
        }
        OrbeButton("J'ai compris", onDismiss, Modifier.fillMaxWidth().padding(top = 8.dp), primary = true, height = 54.dp)
    }
}

// Carte de la courbe de récupération : cadre, graphique avec repères et libellés,
// puis les deux légendes par nombre de séries.
@Composable
private fun RecoveryCurve() {
    val tm = rememberTextMeasurer()
    val shape = RoundedCornerShape(22.dp)
    Column(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(O.w(184549375L))
            .border(1.dp, O.w(352321535L), shape)
            .padding(top = 12.dp, bottom = 10.dp),
    ) {
        Canvas(
            Modifier.fillMaxWidth().height(112.dp).semantics {
                contentDescription = "Remontée de la fraîcheur après une séance de pecs : avec 4 séries, de 72 % à 100 % en 50 h ; avec 10 séries, de 43 % à 100 % en 72 h"
            },
        ) {
            // The canvas is 112 dp tall, so k converts design units to pixels; at 2.5 px per dp, k
            // = 2.5 and the left margin lft is 75 px.
            val k = this.size.height / 112f
            val lft = 30f * k
            val rgt = this.size.width - 42f * k
            // Zones (normal > 75 / warn 40–75 / alert < 40), teinte très légère.
            this.drawRect(
                O.alert.copy(alpha = 0.10f),
                Offset(lft, zY(k, 0.40f)),
                Size(rgt - lft, zY(k, 0f) - zY(k, 0.40f)),
            )
            this.drawRect(
                O.warn.copy(alpha = 0.10f),
                Offset(lft, zY(k, 0.75f)),
                Size(rgt - lft, zY(k, 0.40f) - zY(k, 0.75f)),
            )
            this.drawRect(
                O.normal.copy(alpha = 0.10f),
                Offset(lft, zY(k, 1f)),
                Size(rgt - lft, zY(k, 0.75f) - zY(k, 1f)),
            )
            // Repères 75 / 40.
            val dash = PathEffect.dashPathEffect(floatArrayOf(3.dp.toPx(), 4.dp.toPx()))
            // Dashed guides at 40 % and 75 %, the edges of the tinted bands.
            for (v in listOf(0.40f, 0.75f)) {
                this.drawLine(
                    O.w(452984831L),
                    Offset(lft, zY(k, v)), Offset(rgt, zY(k, v)),
                    strokeWidth = 1f, pathEffect = dash,
                )
            }
            // Échelle Y.
            val tStyle = TextStyle(color = O.text3, fontSize = 10.sp, fontFamily = inter)
            listOf(1f to "100", 0.75f to "75", 0.40f to "40", 0f to "0 %").forEach { (v, s) ->
                val r = tm.measure(s, tStyle)
                // Each label ends 6 units left of the plot and is centred vertically on its level.
                this.drawText(r, topLeft = Offset(lft - 6f * k - r.size.width, zY(k, v) - r.size.height / 2f))
            }
            // Courbe pointillée 4 séries : de 72 % à 100 % en 50 h.
            this.drawLine(
                O.accent(0xBFC8F06BL), Offset(tX(lft, rgt, 0f), zY(k, 0.72f)),
                Offset(tX(lft, rgt, 50.4f), zY(k, 1f)), strokeWidth = 2.dp.toPx(),
                cap = StrokeCap.Round,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 4.dp.toPx())),
            )
            // Palier à 100 % jusqu'à 72 h.
            this.drawLine(
                O.accent(0xBFC8F06BL), Offset(tX(lft, rgt, 50.4f), zY(k, 1f)),
                Offset(tX(lft, rgt, 72f), zY(k, 1f)), strokeWidth = 2.dp.toPx(),
                cap = StrokeCap.Round,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 4.dp.toPx())),
            )
            // Courbe 10 séries : de 43 % à 100 % en 72 h.
            this.drawLine(
                O.accent(0xFF4FD8A0L), Offset(tX(lft, rgt, 0f), zY(k, 0.43f)),
                Offset(tX(lft, rgt, 72f), zY(k, 1f)), strokeWidth = 3.dp.toPx(),
                cap = StrokeCap.Round,
            )
            // Point de départ (10 séries).
            this.drawCircle(O.surface(0xFF16171FL), 6.5.dp.toPx(), Offset(tX(lft, rgt, 0f), zY(k, 0.43f)))
            // A larger dark circle is drawn first and a smaller coloured one on top of it, giving
            // a ringed dot.
            this.drawCircle(O.warn, 4.5.dp.toPx(), Offset(tX(lft, rgt, 0f), zY(k, 0.43f)))
            // Point d'arrivée (commun, sur les deux courbes).
            this.drawCircle(O.surface(0xFF16171FL), 6.5.dp.toPx(), Offset(tX(lft, rgt, 72f), zY(k, 1f)))
            this.drawCircle(O.normal, 4.5.dp.toPx(), Offset(tX(lft, rgt, 72f), zY(k, 1f)))
            // Axe X + libellés.
            this.drawLine(
                O.w(788529151L),
                Offset(lft, zY(k, 0f)), Offset(rgt, zY(k, 0f)), strokeWidth = 1f,
            )
            val xStyle = TextStyle(color = O.text3, fontSize = 11.sp, fontFamily = inter)
            listOf(0f to "Séance", 24f to "24 h", 48f to "48 h", 72f to "72 h").forEachIndexed { i, item ->
                val (value, s) = item
                val r = tm.measure(s, xStyle)
                // The first label starts at its tick and the last ends at its tick, so neither
                // leaves the plot; the middle labels are centred.
                val x = when (i) {
                    0 -> tX(lft, rgt, value)
                    3 -> tX(lft, rgt, value) - r.size.width
                    else -> tX(lft, rgt, value) - r.size.width / 2f
                }
                // All hour labels share one row, 94 units from the top, below the axis.
                this.drawText(r, topLeft = Offset(x, 94f * k))
            }
        }
        Row(Modifier.padding(start = 16.dp, top = 4.dp), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // The legend swatches mirror the curve styles: solid for 10 sets, dashed for 4.
                Box(
                    Modifier.size(14.dp, 3.dp).clip(pillShape)
                        .background(O.accent(0xFF4FD8A0L)),
                )
                Spacer(Modifier.width(6.dp))
                Text("10 séries", style = OType.small)
            }
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Canvas(Modifier.size(14.dp, 3.dp)) {
                    this.drawLine(
                        O.accent(0xFFC8F06BL),
                        Offset(0f, this.size.height / 2f), Offset(this.size.width, this.size.height / 2f),
                        strokeWidth = 2.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(3.dp.toPx(), 2.dp.toPx())),
                    )
                }
                Spacer(Modifier.width(6.dp))
                Text("4 séries", style = OType.small)
            }
        }
    }
}

// Help sheet explaining the muscle load statuses; colours come from loadColors in ActivityDetail.kt.
@Composable
private fun OrbeLoadHelpSheet(onDismiss: () -> Unit) {
    OrbeSheet(onDismiss = onDismiss, title = "La charge musculaire") {
        Text(
            "Pour chaque muscle : la charge de ses 7 derniers jours (sa part de chaque séance : volume × effort), comparée à sa moyenne par semaine sur 28 jours.",
            style = OType.body.copy(color = O.muted, fontSize = 14.sp, lineHeight = 20.sp),
        )
        Column(verticalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.padding(top = 4.dp)) {
            // The statuses are listed in a fixed order, each with its colour from loadColors; the
            // `!!` requires an entry for every status listed.
            listOf(
                LoadStatus.LOW to "Moins de 60 % de ton habitude : ce muscle est peu travaillé en ce moment.",
                LoadStatus.MAINTAIN to "60 à 80 % : tu entretiens sans progresser.",
                LoadStatus.OPTIMAL to "80 à 110 % : dans ton rythme habituel.",
                LoadStatus.PRODUCTIVE to "110 à 150 % : tu en fais plus que d'habitude, de quoi progresser.",
                LoadStatus.OVER to "Plus de 150 % : grosse hausse d'un coup, risque de fatigue accumulée.",
                LoadStatus.CALIBRATING to "Moins de 28 jours d'historique sur ce muscle : Halyn apprend encore ton habitude. Le chiffre affiché est sa charge des 7 derniers jours.",
            ).forEach { (status, text) ->
                val c = loadColors[status]!!
                HelpLine(
                    title = status.label, range = null, text = text, color = c,
                    glyph = { Box(Modifier.padding(top = 5.dp).size(10.dp).clip(CircleShape).background(c)) },
                )
            }
        }
        OrbeButton(
            "J'ai compris", onDismiss,
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            primary = true,
            height = 54.dp,
        )
    }
}
