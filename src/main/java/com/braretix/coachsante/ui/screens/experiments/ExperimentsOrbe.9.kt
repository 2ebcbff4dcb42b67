package com.braretix.coachsante.ui.screens.experiments

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.experiments.ExperimentMetric
import com.braretix.coachsante.experiments.ExperimentResult
import com.braretix.coachsante.experiments.MetricEffect
import com.braretix.coachsante.experiments.fmtValue
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbeChip

// Plate content: metric chips, the before/during chart and the two means for the selected metric.
@Composable
private fun ColumnScope.metricComparisonContent(
    result: ExperimentResult,
    metricState: MutableState<ExperimentMetric>
) {
    Text("Avant / pendant", style = OType.section)
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // One chip per enum entry in declaration order; tapping one writes metricState, which
        // recomposes the chart, means and effect line below.
        for (metric in ExperimentMetric.entries) {
            OrbeChip(
                label = metric.label,
                selected = metricState.value === metric,
                onToggle = { metricState.value = metric }
            )
        }
    }
    val f: MetricEffect = result.effect(metricState.value)
    // getValue throws if series has no entry for the selected metric, so series must hold a pair
    // for every ExperimentMetric entry.
    val seriesPair = result.series.getValue(metricState.value)
    val b: List<Double?> = seriesPair.component1()
    val d: List<Double?> = seriesPair.component2()
    // The chart is replaced only when both lists hold nothing but nulls; two empty lists also
    // count, since all() on an empty list is true.
    if (b.all { (it == null) } && d.all { (it == null) }) {
        Text("Pas de donnée pour cette mesure.", style = OType.caption)
    } else {
        BeforeAfterChart(
            before = b,
            during = d,
            beforeColor = O.gray(0xFF8F92A1L),
            duringColor = O.recovery.first(),
            modifier = Modifier.fillMaxWidth().height(150.dp),
            gridColor = O.w(0x2EFFFFFFL)
        )
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Equal weights split the row in half, with the before value on the left and the during
        // value on the right.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text("AVANT", style = OType.tileLabel.copy(color = O.text3))
            // A null mean shows "—" with no unit suffix, so a unit never trails a missing value.
            val s = f.meanBefore?.let { fmtValue(it, metricState.value) + unitSuffix(metricState.value) } ?: "—"
            Text(s, style = OType.number)
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.End
        ) {
            Text("PENDANT", style = OType.tileLabel.copy(color = O.recoverySoft))
            val s2 = f.meanDuring?.let { fmtValue(it, metricState.value) + unitSuffix(metricState.value) } ?: "—"
            Text(s2, style = OType.number)
        }
    }
    Text(effectLine(f), style = OType.small)
}
