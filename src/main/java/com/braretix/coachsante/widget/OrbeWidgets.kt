package com.braretix.coachsante.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.widget.RemoteViews
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.CoachSanteApp
import com.braretix.coachsante.MainActivity
import com.braretix.coachsante.ai.IntelligenceStore
import com.braretix.coachsante.ai.Persona
import com.braretix.coachsante.scoring.LogicalDay
import com.braretix.coachsante.ui.components.Atmosphere
import com.braretix.coachsante.ui.components.BuddyMood
import com.braretix.coachsante.ui.screens.homeMood
import kotlinx.coroutines.launch

/**
 * Widgets de l'accueil Orbe : helpers partagés et rafraîchissement global.
 *
 * Chaque tap ouvre MainActivity avec un extra "route".
 */

object OrbeWidgets {

    /**
     * Conteneur optionnel pour les tests. S'il n'est pas null, `container()` le retourne
     * au lieu de passer par `context.applicationContext`. Par défaut
     * null ⇒ chemin de production.
     */
    @Volatile
    var testContainer: AppContainer? = null

    /** Persona courante de l'Orbe, relue à chaque rafraîchissement des widgets. */
    @Volatile
    var persona: Persona = Persona.FRIEND
        private set

    /** Pose la persona choisie, avant la relecture du prochain rafraîchissement. */
    fun setPersona(p: Persona) {
        persona = p
    }

    /** Retourne le conteneur de test s'il existe, sinon celui de l'application. */
    fun container(context: Context): AppContainer =
        testContainer ?: (context.applicationContext as CoachSanteApp).container

    /** PendingIntent ouvrant MainActivity, avec l'extra "route" si route != null. */
    fun open(context: Context, route: String?, code: Int): PendingIntent {
        val intent = Intent(context, MainActivity::class.java)
        route?.let { intent.putExtra("route", it) }
        // An existing MainActivity is reused and the activities above it are cleared, so a tap
        // does not stack a new instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The request code must differ for each tap target, because FLAG_UPDATE_CURRENT with an
        // equal code and intent would overwrite the "route" extra of another target's
        // PendingIntent.
        return PendingIntent.getActivity(
            context, code, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * Returns an empty array when no widget of this class is placed.
     */
    fun ids(context: Context, cls: Class<*>): IntArray =
        AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, cls))

    /**
     * Rafraîchit tous les widgets. Chaque mise à jour isole ses échecs.
     */
    fun updateAll(context: Context) {
        val c = container(context)
        // Persona lue depuis IntelligenceStore ; valeur courante conservée en cas d'échec.
        c.scope.launch {
            // On failure the previous persona is kept, starting from FRIEND.
            persona = runCatching { IntelligenceStore(c.db).get().persona }.getOrElse { persona }
            // Apparence widget + fond transparent ; valeur courante conservée en cas d'échec.
            WidgetLook.mode = runCatching { c.settings.current().widgetAppearance }
                .getOrElse { WidgetLook.mode }
            WidgetLook.transparent = runCatching { c.settings.current().widgetTransparent }
                .getOrElse { WidgetLook.transparent }
            // Persona and WidgetLook are assigned first so every update below reads the fresh
            // values; each update is wrapped on its own so one failure does not skip the rest.
            runCatching { ScoresWidget.update(context) }
            runCatching { BuddyWidget.update(context) }
            runCatching { BioAgeWidget.update(context) }
            runCatching { LoadWidget.update(context) }
            runCatching { SleepWidget.update(context) }
            runCatching { SessionWidget.update(context) }
            runCatching { ProgramWidget.update(context) }
            runCatching { TonightWidget.update(context) }
            runCatching { EnergyWidget.update(context) }
            runCatching { HealthWidget.update(context) }
            runCatching { StepsWidget.update(context) }
        }
    }

    /**
     * Humeur de l'Orbe calculée par homeMood, comme à l'accueil, à partir de l'état
     * santé courant (scores du jour logique, heure, minutes depuis la fin du sommeil).
     */
    fun mood(c: AppContainer): BuddyMood {
        // A single clock read keeps hour and minute consistent.
        val t = java.time.LocalTime.now()
        val st = c.health.state.value
        val s = st.score(LogicalDay.today())
        // Minutes since sleep ended use truncating division, so 5 400 000 ms gives 90; null when
        // no sleep end is known.
        return homeMood(
            s?.recovery, t.hour, t.minute,
            st.lastSleepEnd?.let { (System.currentTimeMillis() - it) / 60_000L }, s?.sleep,
        )
    }

    // ── Scène atmosphère rendue en bitmap par WidgetArt, taille bornée selon les cellules. ──
    fun sceneFor(atm: Atmosphere, cellsW: Int, cellsH: Int, light: Boolean = false): Bitmap =
        WidgetArt.scene(
            atm,
            (cellsW * 200).coerceIn(200, 640),
            (cellsH * 200).coerceIn(200, 440),
            light,
        )

    /** Pose une scène atmosphère-ciel sur l'imageView donné, suivant l'apparence widget résolue (WidgetLook). */
    fun scene(
        context: Context, v: RemoteViews, id: Int, atm: Atmosphere, cellsW: Int, cellsH: Int,
    ) = WidgetLook.image(context, v, id) { sceneFor(atm, cellsW, cellsH, it) }
}
