/*
 * Adds the muscle-groups page to a LazyListScope the caller owns, in a fixed order: a tab segment,
 * a body map with its legend, filter chips, a "when" row, a list header, an empty message when
 * needed, then one summary card per row of shown. It keeps no state of its own. Every choice (tab,
 * filter, span, picked epoch day, day to pick, sort direction) lives in a MutableState passed in,
 * and a tap only writes that holder. shown, filters, from, day and today are read exactly as given
 * and are not derived here from the holders this code changes. Each item has a key, and the keys
 * that depend on the tab contain it, so switching tabs yields new items rather than reused ones.
 */
package com.braretix.coachsante.ui.screens.activity

// Left out of the build: a second muscle-groups page with MUSCLES / SYSTÈMES tabs, a body map card, a period row
// and summary cards (MuscleTab.MUSCLES/SYSTEMES, BodyMapCard, MapLegend, OrbePeriodRow, MuscleGroupSummaryCard are not
// in the tree); MusclesOrbe.kt keeps the page built on MuscleTab SETS/VOLUME/LOAD/FRESH and its list items.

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

// MusclesOrbe.kt — écran Corps. Deux modes — MUSCLES / SYSTÈMES — en segment,
// carte anatomique, filtres par muscle, période, puis liste des groupes.

internal fun orbeMuscleGroupsPage(
    shown: List<MRow>,
    tabDelegate: MutableState<MuscleTab>,
    mapColors: (MuscleTab) -> Map<MuscleGroup, Color>,
    filters: List<String>,
    allKey: String,
    filterDelegate: MutableState<String?>,
    spanDelegate: MutableState<String>,
    periodTab: Boolean,
    shortFmt: DateTimeFormatter,
    from: LocalDate,
    day: LocalDate,
    epochDelegate: MutableState<Long>,
    today: LocalDate,
    pickDayDelegate: MutableState<LocalDate?>,
    dayFmt: DateTimeFormatter,
    ascendingDelegate: MutableState<Boolean>,
    // Historique complet : distingue « aucune séance » de « rien à afficher ».
    historyDelegate: androidx.compose.runtime.State<List<WorkoutSession>>,
    ll: androidx.compose.foundation.lazy.LazyListScope,
) {
    // The segment draws one box per MuscleTab entry. bleed(4.dp) widens the pill slightly past the
    // list's content edge, and the 3.dp inner padding leaves a rim of the dark surface around the
    // active pill.
    ll.item(key = "tabs") {
        // Segment MUSCLES / SYSTÈMES : pilule sombre pour l'onglet actif,
        // largeur égale (weight 1) pour chaque onglet.
        Row(
            Modifier.bleed(4.dp).fillMaxWidth().height(40.dp).clip(pillShape)
                .background(O.surface(0x7318121EuL))
                .border(1.dp, O.w(0x1FFFFFFFuL), pillShape)
                .padding(3.dp),
        ) {
            // sel compares each entry with the current tab, so at any moment only the box for
            // tabDelegate.value is painted with O.text and tapped boxes only replace that value.
            MuscleTab.entries.forEach { t ->
                val sel = t == tabDelegate.value
                // The when further down covers MUSCLES and SYSTEMES with no else, so the enum has
                // exactly those two entries and weight(1f) gives each box half of the row's inner
                // width. The semantics description always uses the full label, even when the
                // visible text is shortened.
                Box(
                    Modifier.weight(1f).fillMaxHeight().clip(pillShape)
                        .background(if (sel) O.text else Color.Transparent)
                        .coachClickable { tabDelegate.value = t }
                        .semantics { contentDescription = t.label },
                    contentAlignment = Alignment.Center,
                ) {
                    // shortTab may hold a shorter caption for a tab and the full label is used
                    // when it has none. Colours invert on selection: the active pill is filled
                    // with O.text, so its text takes O.bg to stay readable.
                    Text(
                        text = shortTab[t] ?: t.label,
                        style = TextStyle(
                            fontFamily = Inter,
                            fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Medium,
                            fontSize = 13.sp,
                            color = if (sel) O.bg else O.gray(0xFFCFC7CCuL),
                        ),
                    )
                }
            }
        }
    }
    // mapColors is called twice with the same tab, once for the map and once for the legend.
    // Groups painted O.gray[4] are dropped from the legend, and each remaining group appears as
    // its tag paired with its colour.
    ll.item(key = "map") { Column(verticalArrangement = Arrangement.spacedBy(10.dp)) { BodyMapCard(colors = mapColors(tabDelegate.value)); MapLegend(active = mapColors(tabDelegate.value).entries.filter { it.value != O.gray[4] }.map { it.key.tag to it.value }) } }
    // The tab name is part of the key, so a tab switch replaces this row instead of reusing the
    // previous tab's item and its scroll position.
    ll.item(key = "filters-${tabDelegate.value}") {
        Row(
            Modifier.fillMaxWidth().coachScrollableRow(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // A stored filter that is not in the current filters (for example one picked under the
            // other tab) resolves to allKey, so the "all" chip lights up instead of nothing.
            // Tapping the lit chip writes null, which resolves to allKey again. Tapping any other
            // chip stores its text.
            filters.forEach { f ->
                val sel = f == (filterDelegate.value?.takeIf { it in filters } ?: allKey)
                // Chip filtre : actif sur accent, inactif en gris.
                Box(
                    Modifier.clip(RoundedCornerShape(6.dp))
                        .background(if (sel) O.amberSolid else O.grayTint(0.15f),
                            RoundedCornerShape(6.dp))
                        .coachClickable { filterDelegate.value = if (sel) null else f }.padding(horizontal = 10.dp, vertical = 8.dp),
                ) {
                    // Black text is used only on the amber active chip, and inactive chips use
                    // gray[4] text on a faint gray tint.
                    Text(f, style = OType.caption.copy(fontSize = 12.sp, fontWeight = FontWeight.Medium, color = if (sel) Color.Black else O.gray[4]))
                }
            }
        }
    }
    // « Quand » — période nommée ou jour précis.
    ll.item(key = "when") {
        // periodTab picks the layout: in period mode the sort control is shown and the day picker
        // is hidden, and in day mode the reverse. A picked date is stored as its epoch day (a
        // Long) in epochDelegate. Tapping the date hands the currently shown day to
        // pickDayDelegate.
        OrbePeriodRow(
            span = spanDelegate.value,
            onSpan = { spanDelegate.value = it },
            showSort = periodTab,
            shortFmt = shortFmt,
            dayFmt = dayFmt,
            showDayPicker = !periodTab,
            from = from,
            day = day,
            onPickDay = { epochDelegate.value = it.toEpochDay() },
            today = today,
            onTapDate = { pickDayDelegate.value = day },
        )
    }
    // En-tête de liste : filtre courant et sens du tri.
    ll.item(key = "list-h") {
        // current is read inside the item, so changing the filter recomposes only this header and
        // the chips that read it.
        val current = filterDelegate.value
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The same rule as the chips: null, allKey or a filter missing from filters shows the
            // tab's label, and any other value shows the filter text itself.
            Text(
                if (current == null || current == allKey || current !in filters) tabDelegate.value.label else current,
                Modifier.weight(1f),
                style = OType.caption,
            )
            // The arrow shows the sort direction held by the caller (↑ when ascending), and each
            // tap flips it.
            Text(
                if (ascendingDelegate.value) "↑" else "↓",
                Modifier.coachClickable { ascendingDelegate.value = !ascendingDelegate.value },
                style = OType.caption,
            )
        }
    }
    // The order of checks matters. With no session in the whole history, emptyState() is shown
    // even though shown is then empty too. The period or day message appears only when sessions
    // exist but nothing matches. In both cases the forEach below adds no cards.
    if (historyDelegate.value.isEmpty()) ll.item(key = "empty") { emptyState() }
    else if (shown.isEmpty()) ll.item(key = "none") {
        // Message vide adapté au mode période ou jour.
        Text(
            if (periodTab) "Aucune série sur cette période."
            else "Aucun groupe dans cette catégorie ce jour-là.",
            style = OType.caption,
        )
    }
    // Each key joins the tab name and the group name, so shown must hold each group at most once,
    // because LazyColumn rejects duplicate keys in the same list.
    shown.forEach { row ->
        ll.item(key = "${tabDelegate.value.name}-${row.group.name}") {
            // The card's core colour follows the tab: coreMuscle under MUSCLES and coreSys under
            // SYSTEMES. Because the when has no else, a new tab entry must be added here before it
            // compiles.
            val coreColor = when (tabDelegate.value) {
                MuscleTab.MUSCLES   -> coreMuscle
                MuscleTab.SYSTEMES  -> coreSys
            }
            MuscleGroupSummaryCard(row = row, coreColor = coreColor)
        }
    }
}

