package com.braretix.coachsante.widget

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import android.os.Build
import android.view.View
import android.widget.RemoteViews
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.braretix.coachsante.R
import com.braretix.coachsante.data.prefs.WidgetAppearance
import com.braretix.coachsante.ui.theme.Design
import org.xmlpull.v1.XmlPullParser
import java.util.concurrent.ConcurrentHashMap

/**
 * Applique aux widgets l'apparence choisie dans l'app (clair, sombre ou système) et la transparence.
 */
object WidgetLook {

    /** Fond transparent : les scènes sont masquées et les fonds effacés. */
    @Volatile
    var transparent: Boolean = false

    /** Apparence choisie : clair forcé, sombre forcé, ou système. */
    @Volatile
    var mode: WidgetAppearance = WidgetAppearance.SYSTEM

    private const val NS = "http://schemas.android.com/apk/res/android"

    /** Fond du layout → (version claire, version sombre). */
    private val backgrounds = mapOf(
        R.drawable.widget_bg_orbe to (R.drawable.widget_bg_orbe_light to R.drawable.widget_bg_orbe_dark),
        R.drawable.widget_glass to (R.drawable.widget_glass_light to R.drawable.widget_glass_dark),
    )

    private fun systemDark(ctx: Context) =
        ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

    /** En mode système sur Android 12+, les deux versions sont fournies et le système choisit. */
    private val dual get() = mode == WidgetAppearance.SYSTEM && Build.VERSION.SDK_INT >= 31

    fun light(ctx: Context): Boolean = when (mode) {
        WidgetAppearance.LIGHT -> true
        WidgetAppearance.DARK -> false
        WidgetAppearance.SYSTEM -> !systemDark(ctx)
    }

    /**
     * Les vues d'un widget, avec la transparence appliquée et, hors mode système, les couleurs de
     * texte et les fonds résolus dans l'apparence forcée.
     */
    fun views(ctx: Context, layout: Int): RemoteViews {
        val v = RemoteViews(ctx.packageName, layout)

        if (transparent) {
            styledViews(ctx, layout).forEach { entry ->
                if (entry.scene) v.setViewVisibility(entry.id, View.GONE)
                // Only backgrounds listed in backgrounds are cleared, so other drawables in the
                // layout keep their fill.
                if (entry.background != 0) v.setInt(entry.id, "setBackgroundColor", 0)
            }
        }

        // System mode changes no colours here, so the layout's own day and night resources apply.
        if (mode == WidgetAppearance.SYSTEM) return v
        val light = mode == WidgetAppearance.LIGHT
        // Contexte dont le mode nuit suit l'apparence forcée, pour résoudre les couleurs.
        val cfg = Configuration(ctx.resources.configuration)
        // Only the night bits are replaced and the other uiMode bits are kept, so a forced light
        // mode on a night device resolves the day colours.
        cfg.uiMode = cfg.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv() or
            (if (light) Configuration.UI_MODE_NIGHT_NO else Configuration.UI_MODE_NIGHT_YES)
        val forced = ctx.createConfigurationContext(cfg)
        styledViews(ctx, layout).forEach { entry ->
            if (entry.color != 0) v.setTextColor(entry.id, forced.getColor(entry.color))
            // In transparent mode the light or dark background is not set, because it would put
            // back the fill cleared above.
            if (entry.background != 0 && !transparent) {
                backgrounds[entry.background]?.let { (lightBg, darkBg) ->
                    v.setInt(entry.id, "setBackgroundResource", if (light) lightBg else darkBg)
                }
            }
        }
        return v
    }

    /**
     * Une image qui suit l'apparence : deux versions si le système choisit, sinon celle du mode
     * courant. [draw] reçoit le mode clair.
     */
    fun image(ctx: Context, v: RemoteViews, id: Int, draw: (light: Boolean) -> Bitmap) {
        // In dual mode draw runs twice, once per appearance. Otherwise it runs once for the
        // current mode.
        if (dual) v.setIcon(id, "setImageIcon", Icon.createWithBitmap(draw(true)), Icon.createWithBitmap(draw(false)))
        else v.setImageViewBitmap(id, draw(light(ctx)))
    }

    /** Une couleur de texte qui suit l'apparence, calculée pour le clair et pour le sombre. */
    fun color(ctx: Context, v: RemoteViews, id: Int, pick: () -> Color) {
        // pick is evaluated under both designs, so it must read its colours inside the call and
        // not capture them beforehand.
        val clair = Design.drawAs(true) { pick().toArgb() }
        val sombre = Design.drawAs(false) { pick().toArgb() }
        if (dual) v.setColorInt(id, "setTextColor", clair, sombre)
        else v.setTextColor(id, if (light(ctx)) clair else sombre)
    }

    /** Une vue remaniée pour suivre le mode : sa couleur de texte, son fond, et si c'est une scène. */
    private class Styled(val id: Int, val color: Int, val background: Int, val scene: Boolean = false)

    /** Vues à remanier, par layout. */
    private val styled = ConcurrentHashMap<Int, List<Styled>>()

    /** Les vues d'un layout à remanier, lues une fois dans son XML. */
    private fun styledViews(ctx: Context, layout: Int): List<Styled> = styled.getOrPut(layout) {
        buildList {
            val resources = ctx.resources
            resources.getLayout(layout).use { parser ->
                while (parser.next() != XmlPullParser.END_DOCUMENT) {
                    if (parser.eventType != XmlPullParser.START_TAG) continue
                    val id = parser.getAttributeResourceValue(NS, "id", 0)
                    if (id == 0) continue
                    val color = parser.getAttributeResourceValue(NS, "textColor", 0)
                        .takeIf { it != 0 && resources.getResourceTypeName(it) == "color" } ?: 0
                    val background = parser.getAttributeResourceValue(NS, "background", 0)
                        .takeIf { it in backgrounds } ?: 0
                    // Les ImageView dont l'id finit par « _scene » sont les scènes masquées en transparent.
                    val scene = parser.name == "ImageView" &&
                        runCatching { resources.getResourceEntryName(id).endsWith("_scene") }.getOrDefault(false)
                    // Views with nothing to restyle are left out of the list.
                    if (color != 0 || background != 0 || scene) add(Styled(id, color, background, scene))
                }
            }
        }
    }
}
