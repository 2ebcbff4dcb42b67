/*
 * Builds the Buddy home-screen widget from app state. The system's onUpdate hands off to
 * OrbeWidgets.updateAll, and update does the rendering. It reads the mood and today's health score
 * from the app container and picks one text line: a cached coach insight first, then recovery and
 * sleep figures, then a prompt. It then fills a single RemoteViews and pushes it to every placed
 * instance. SLEEP and NODDING moods get the night scene; every other mood gets dawn.
 */
package com.braretix.coachsante.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import com.braretix.coachsante.R
import com.braretix.coachsante.ai.PageInsights
import com.braretix.coachsante.scoring.LogicalDay
import com.braretix.coachsante.ui.components.Atmosphere
import com.braretix.coachsante.ui.components.BuddyMood
import java.time.LocalDate

/**
 * Buddy sur le bureau : l'humeur suit l'état de santé de l'app,
 * le message vient du dernier mot du coach gardé en cache.
 */
class BuddyWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) =
        OrbeWidgets.updateAll(context)

    companion object {
        suspend fun update(context: Context) {
            val ids = OrbeWidgets.ids(context, BuddyWidget::class.java)
            // Stops before any container or cache work when no instance of this widget is placed.
            if (ids.isEmpty()) return
            val c = OrbeWidgets.container(context)
            val mood = OrbeWidgets.mood(c)
            val s = c.health.state.value.score(LocalDate.now())
            val today = LogicalDay.today()
            // Mot du jour en priorité, sinon celui de l'accueil ; toute erreur donne null.
            val said = runCatching {
                // Both keys embed the logical day, so insights cached on an earlier day are never
                // reused.
                PageInsights(c).let { it.cached("home-day:$today") ?: it.cached("home:$today") }
            }.getOrNull()?.title
            // Example: recovery 72 with no sleep gives "Récup 72 %"; with both present they are
            // joined by " · "; a null score falls through to the prompt.
            val line = said ?: when {
                s?.recovery == null && s?.sleep == null -> "Touche pour parler à Halyn"
                else -> listOfNotNull(
                    s?.recovery?.let { "Récup $it %" },
                    s?.sleep?.let { "Sommeil $it" },
                ).joinToString(" · ")
            }

            val views = WidgetLook.views(context, R.layout.widget_buddy)
            OrbeWidgets.scene(
                context, views, R.id.wb_scene,
                if (mood == BuddyMood.SLEEP || mood == BuddyMood.NODDING) Atmosphere.NUIT else Atmosphere.AUBE,
                2, 2,
            )
            // The face bitmap is drawn from the light flag that WidgetLook supplies.
            WidgetLook.image(context, views, R.id.wb_face) { light ->
                WidgetArt.buddy(mood, light = light)
            }
            views.setTextViewText(R.id.wb_mood, mood.label)
            views.setTextViewText(R.id.wb_line, line)
            // A tap anywhere on the root opens the coach route, tagged as coming from the widget.
            views.setOnClickPendingIntent(R.id.wb_root, OrbeWidgets.open(context, "coach?from=Widget", 9201))
            // The same views go to all ids at once, so every instance shows identical content.
            AppWidgetManager.getInstance(context).updateAppWidget(ids, views)
        }
    }
}
