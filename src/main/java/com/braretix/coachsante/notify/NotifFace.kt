package com.braretix.coachsante.notify

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.core.app.NotificationCompat
import com.braretix.coachsante.ai.Persona
import com.braretix.coachsante.ui.components.BuddyMood
import com.braretix.coachsante.ui.components.drawBuddyAt
import com.braretix.coachsante.ui.theme.Design
import com.braretix.coachsante.widget.OrbeWidgets

/**
 * Le visage de l'Orbe pour une notification : un bitmap fixe dessiné avec
 * drawBuddyAt via Design.drawAs.
 */
object NotifFace {

    data class Spec(val persona: Persona, val mood: BuddyMood)

    /** La persona primaire, lue sur le widget. */
    val primary: Persona get() = OrbeWidgets.persona

    /**
     * L'humeur du réveil : inquiète si malade, neutre sans donnée de
     * récupération, sinon selon le palier de récupération.
     */
    fun morningMood(recovery: Int?, sick: Boolean): BuddyMood =
        when {
            // Sickness is checked first, so it overrides any recovery score.
            sick -> BuddyMood.WORRIED
            recovery == null -> BuddyMood.NEUTRAL
            // Tiers: 67 and up is HAPPY, 34 to 66 is NEUTRAL, below 34 is TIRED. For example, 50
            // gives NEUTRAL.
            recovery >= 67 -> BuddyMood.HAPPY
            recovery >= 34 -> BuddyMood.NEUTRAL
            else -> BuddyMood.TIRED
        }

    private const val PX = 192

    /**
     * The bitmap is always PX by PX pixels, whatever the screen density of the device.
     */
    fun bitmap(context: Context, spec: Spec): Bitmap {
        // Mode nuit lu sur la configuration du contexte.
        val night = (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
        val on = !night
        val img = ImageBitmap(PX, PX)
        Design.drawAs(on) {
            // At density 1 one unit is one pixel, so the buddy is drawn at x 13.44, y 17.28, size
            // 165.12 px.
            val density = Density(1f)
            CanvasDrawScope().draw(
                density, LayoutDirection.Ltr, Canvas(img), Size(PX.toFloat(), PX.toFloat())
            ) {
                // Fond plein, teinté selon le mode nuit.
                val base = if (night) 0xFF15161E else 0xFFF4F2FA
                // With no size given, the rect fills the whole 192 px square, so the icon has no
                // transparent background.
                drawRect(color = Color(base))
                // Le buddy occupe 86 % du carré, centré et légèrement abaissé.
                drawBuddyAt(
                    spec.mood,
                    left = (PX - PX * 0.86f) / 2,
                    top = (PX - PX * 0.86f) / 2 + PX * 0.02f,
                    sizePx = PX * 0.86f,
                    persona = spec.persona,
                )
            }
        }
        return img.asAndroidBitmap()
    }

    /** Pose le visage sur une notif si un spec est fourni ; silencieux en cas d'échec. */
    fun face(b: NotificationCompat.Builder, context: Context, spec: Spec?): NotificationCompat.Builder {
        // Any drawing failure is swallowed, and the notification is built without a large icon.
        if (spec != null) runCatching { b.setLargeIcon(bitmap(context, spec)) }
        return b
    }
}
