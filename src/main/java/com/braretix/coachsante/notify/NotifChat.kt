package com.braretix.coachsante.notify

import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import com.braretix.coachsante.util.Notifications
import java.net.URLEncoder

/**
 * Deep-link « envoyer cette notification au chat IA ».
 *
 * Le tap sur la notification ouvre le chat ; « Voir le détail » reste une
 * action dédiée, posée seulement quand il y a une route à ouvrir.
 */
object NotifChat {

    /**
     * The placeholders k, t, b must match the query names and order built by route.
     */
    const val ROUTE = "notif-ask?k={k}&t={t}&b={b}"

    /** La question posée au chat à partir de la notification. */
    fun question(title: String, body: String): String =
        "Tu viens de m'envoyer cette notification :\n« $title »\n$body\n\n" +
            "Explique-moi ce qui se passe, en détail et avec mes données précises."

    /**
     * Route de l'écran chat (ordre d'arguments figé : k, t, b).
     *
     * Espaces encodés `%20`, pas `+`.
     */
    fun route(kind: String, title: String, body: String): String =
        "notif-ask?k=${enc(kind)}&t=${enc(title)}&b=${enc(body)}"

    /**
     * URLEncoder uses form encoding, which turns spaces into '+'. A literal '+' is already %2B, so
     * this replace only touches spaces.
     */
    private fun enc(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    /** PendingIntent du tap sur la notification. */
    fun open(context: Context, kind: String, m: KeyNotify.Message, requestCode: Int): PendingIntent =
        Notifications.openRoute(context, route(kind, m.title, m.body), requestCode)

    /**
     * Keeps the detail PendingIntent apart from the tap one: requestCode 7 gives 100007.
     */
    const val DETAIL_RC_OFFSET = 100_000

    /**
     * Pose le tap vers le chat + le bouton « Voir le détail ».
     *
     * @param detailRoute route du « Voir le détail » — null si rien à ouvrir
     *   (pas de bouton alors).
     */
    fun openChat(
        b: NotificationCompat.Builder,
        context: Context,
        kind: String,
        m: KeyNotify.Message,
        requestCode: Int,
        detailRoute: String?,
    ): NotificationCompat.Builder {
        b.setContentIntent(open(context, kind, m, requestCode))
        if (detailRoute != null) {
            b.addAction(
                NotificationCompat.Action(
                    0, "Voir le détail",
                    Notifications.openRoute(context, detailRoute, DETAIL_RC_OFFSET + requestCode),
                ),
            )
        }
        // Returns the same builder so calls can keep chaining.
        return b
    }
}
