/*
 * Shows a home-screen widget with four readings for one logical day: resting heart rate, HRV,
 * respiration and skin temperature, each rated against that day's baselines. onUpdate only hands
 * off to OrbeWidgets.updateAll. The suspend update method reads the current health state from the
 * shared container and picks the day. It then builds the Tile list, works out a summary line and
 * its colour, and fills the four layout slots. Tiles and slots are paired by position, so the two
 * lists must stay in the same order.
 */
package com.braretix.coachsante.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import com.braretix.coachsante.R
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.scoring.LogicalDay
import com.braretix.coachsante.ui.Better
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.Routes
import com.braretix.coachsante.ui.components.Atmosphere
import com.braretix.coachsante.ui.components.Status
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.screens.SkinTempTile
import com.braretix.coachsante.ui.screens.orbeStatusColor
import com.braretix.coachsante.ui.statusFor
import com.braretix.coachsante.ui.statusForLog

/**
 * Widget santé : quatre mesures du jour (FC au repos, VFC, respiration,
 * température) avec leur statut par rapport à la normale.
 */
class HealthWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        OrbeWidgets.updateAll(context)
    }

    private data class Tile(
        val label: String,
        val value: String?,
        val unit: String?,
        val status: Status,
        val key: String
    )

    companion object {
        // Par case : (libellé, valeur, statut) et la zone cliquable.
        private val slots = listOf(
            Triple(R.id.wh_l1, R.id.wh_v1, R.id.wh_s1) to R.id.wh_g1,
            Triple(R.id.wh_l2, R.id.wh_v2, R.id.wh_s2) to R.id.wh_g2,
            Triple(R.id.wh_l3, R.id.wh_v3, R.id.wh_s3) to R.id.wh_g3,
            Triple(R.id.wh_l4, R.id.wh_v4, R.id.wh_s4) to R.id.wh_g4
        )

        // Statuts comptés comme mesure à surveiller.
        private val watch = setOf(Status.WARN, Status.LOW, Status.ABOVE, Status.ALERT)

        suspend fun update(context: Context) {
            val ids = OrbeWidgets.ids(context, HealthWidget::class.java)
            // With no placed instances it returns before touching the container or building any
            // views.
            if (ids.isEmpty()) return
            val container = OrbeWidgets.container(context)
            val state = container.health.state.value

            // Aujourd'hui, sinon hier si aujourd'hui n'a ni FC au repos ni VFC.
            val today = LogicalDay.today()
            // Only resting HR or HRV make a day count. If today has neither and yesterday has HRV,
            // yesterday is shown. If neither day qualifies, today is kept and the tiles show no
            // data.
            val day = listOf(today, today.minusDays(1)).firstNotNullOfOrNull { d ->
                state.day(d)?.takeIf { it.restingHr != null || it.hrv != null }?.let { d }
            } ?: today
            val metrics = state.day(day)
            val baselines = state.score(day)?.baselines

            // The temperature value comes from SkinTempTile, but its status comes from
            // skinTempDelta, so the shown value and its rating use separate sources.
            val tiles = listOf(
                Tile(
                    // Le libellé signale une FC au repos estimée.
                    if (metrics?.restingHrEstimated == true) "FC repos (est.)" else "FC au repos",
                    metrics?.restingHr?.let(F::n0), "bpm",
                    statusFor(metrics?.restingHr, baselines?.restingHr,
                        better = Better.LOWER), "rhr"
                ),
                Tile(
                    "VFC", metrics?.hrv?.let(F::n0), "ms",
                    statusForLog(metrics?.hrv, baselines?.lnHrv), "hrv"
                ),
                Tile(
                    "Respiration", metrics?.respiratory?.let(F::n1), "/min",
                    statusFor(metrics?.respiratory, baselines?.respiratory), "resp"
                ),
                Tile(
                    "Température", SkinTempTile.of(state, day).value, "°C",
                    statusFor(metrics?.skinTempDelta, baselines?.skinTemp), "temp"
                )
            )

            // Both counts ignore tiles without a value, whatever status those tiles carry.
            val warnings = tiles.count { it.value != null && it.status in watch }
            val mapped = tiles.count { it.value != null }
            // For example, if three tiles have values and all three are NEUTRAL, calibrating is
            // true. With no values at all, calibrating stays false.
            val calibrating = mapped > 0 && tiles.filter { it.value != null }
                .all { it.status == Status.NEUTRAL }

            val views = WidgetLook.views(context, R.layout.widget_health)
            OrbeWidgets.scene(context, views, R.id.wh_scene, Atmosphere.AUBE, 4, 2)

            // Order matters. NEUTRAL is not in watch, so without the calibrating branch, an
            // all-neutral day would read as "all within normal".
            views.setTextViewText(R.id.wh_summary, when {
                mapped == 0 -> "En attente de ta montre"
                calibrating -> "Halyn apprend ta normale"
                warnings == 0 -> "Tout dans ta normale"
                warnings == 1 -> "1 mesure à surveiller"
                else -> "$warnings mesures à surveiller"
            })
            // The colour follows the same cases as the summary. Calibrating and no-data both fall
            // back to O.text2.
            WidgetLook.color(context, views, R.id.wh_summary) {
                when {
                    warnings > 0 -> O.warn
                    mapped > 0 && !calibrating -> O.normal
                    else -> O.text2
                }
            }

            // The index gives request codes 9260 to 9263, distinct from the root's 9259, so each
            // tile keeps its own pending intent.
            tiles.zip(slots).forEachIndexed { i, (tile, ids4) ->
                val (labelId, valueId, statusId) = ids4.first
                views.setTextViewText(labelId, tile.label)
                // L'unité en plus petit que le chiffre.
                views.setTextViewText(valueId, valueUnit(tile.value, tile.unit))
                // A missing value takes priority over the status, so a tile without data never
                // shows a rating.
                views.setTextViewText(statusId, when {
                    tile.value == null -> "Pas de donnée"
                    tile.status == Status.NEUTRAL -> "Étalonnage"
                    else -> tile.status.label
                })
                WidgetLook.color(context, views, statusId) {
                    if (tile.value != null && tile.status != Status.NEUTRAL)
                        orbeStatusColor(tile.status) else O.text3
                }
                // The tile key and the chosen day (which may be yesterday) select the detail
                // screen to open.
                views.setOnClickPendingIntent(ids4.second,
                    OrbeWidgets.open(context, Routes.activityDetail(tile.key, day), 9260 + i))
            }

            views.setOnClickPendingIntent(
                R.id.wh_root,
                OrbeWidgets.open(context, Routes.activityDetail("rhr", day), 9259)
            )

            // A single RemoteViews is applied to every id, so all instances show the same content.
            AppWidgetManager.getInstance(context).updateAppWidget(ids, views)
        }
    }
}
