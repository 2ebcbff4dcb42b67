package com.braretix.coachsante.notify

import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.R
import com.braretix.coachsante.ai.ChatRunner
import com.braretix.coachsante.ai.ChatService
import com.braretix.coachsante.ai.ChatVoices
import com.braretix.coachsante.ai.IntelligenceThreads
import com.braretix.coachsante.data.prefs.NotifKind
import com.braretix.coachsante.travel.AppVisibility
import com.braretix.coachsante.ui.Routes
import com.braretix.coachsante.ui.components.BuddyMood
import com.braretix.coachsante.util.Notifications
import kotlinx.coroutines.launch

/**
 * Poste la notification de réponse IA prête quand elle n'a pas été lue.
 * NE DIT JAMAIS qu'un traitement est « en cours » : on ne poste que quand la
 * réponse est là et non lue.
 */
object ReplyNotifier {

    /** Branche les rappels de [ChatRunner]. `c` résout le container. */
    fun install(context: Context, c: () -> AppContainer) {
        val app = context.applicationContext
        ChatRunner.onFinished = onFinished@{ r ->
            // Coroutine : lecture prefs + post.
            c().scope.launch {
                runCatching { onFinished(app, c(), r) }
            }
        }
        // Lue → on retire une éventuelle notification visible.
        ChatRunner.onSeen = onSeen@{ cid ->
            runCatching { NotificationManagerCompat.from(app).cancel(id(cid)) }
        }
        // Réponse en cours → service de premier plan ; fin → arrêt du service.
        ChatRunner.onStarted = { ChatService.start(app) }
        ChatRunner.onEnded = { ChatService.stop(app) }
        // Action en attente → notification de VALIDATION (urgente, groupée).
        ChatRunner.onPending = onPending@{ r ->
            c().scope.launch {
                runCatching { onPending(app, c(), r) }
            }
        }
        // Action résolue → on retire la notification de validation.
        ChatRunner.onResolved = onResolved@{ cid ->
            runCatching { NotificationManagerCompat.from(app).cancel(pendingId(cid)) }
        }
    }

    /** Id de notif DISTINCT de la réponse : une réponse non lue ne recouvre
     * pas l'attente de validation (et réciproquement). */
    fun pendingId(conversationId: String): Int =
        Math.floorMod(conversationId.hashCode(), 100) + 9300

    /** Notification de validation quand une action attend l'accord de
     * l'utilisateur. */
    private suspend fun onPending(context: Context, c: AppContainer, r: ChatRunner.Run) {
        val action = r.pending?.first ?: return           // plus d'action : no-op
        if (!c.settings.current().notifs.isOn(NotifKind.AI_REPLY)) return
        if (!Notifications.canPost(context)) return
        // App au premier plan : on laisse le temps de valider dans l'app.
        if (AppVisibility.foreground) kotlinx.coroutines.delay(PENDING_IN_APP_MS)
        val now = ChatRunner.state.value
        // Action déjà traitée ou remplacée entre-temps : on se tait.
        if (now?.pending?.first !== action) return
        // Voix de la conversation (clé la plus haute), sinon la principale du mix.
        val persona = ChatVoices.all(c.db, r.conversationId).let { m ->
            m.maxByOrNull { it.key }?.value ?: PersonaVoice.mix(c.db).primary
        }
        val m = KeyNotify.Message(
            title = "Halyn attend ta validation",
            body = "${action.title} : ouvre la conversation pour confirmer. " +
                "Rien n'est enregistré sans ton accord.",
        )
        postAt(context, pendingId(r.conversationId), r.conversationId, m,
            NotifFace.Spec(persona, BuddyMood.THINKING),
            channel = "validation", urgent = true)
    }

    fun id(conversationId: String): Int =
        Math.floorMod(conversationId.hashCode(), 100) + 9200

    private suspend fun onFinished(context: Context, c: AppContainer, r: ChatRunner.Run) {
        if (!worthNotifying(r)) return
        val settings = c.settings.current()
        if (!settings.notifs.isOn(NotifKind.AI_REPLY)) return
        if (!Notifications.canPost(context)) return
        // App au premier plan : court délai, le temps que la réponse soit lue.
        if (AppVisibility.foreground) kotlinx.coroutines.delay(ON_SCREEN_GRACE_MS)
        // Si la réponse est désormais lue, on se tait (ce serait doublon).
        if (!stillUnseen(r, ChatRunner.state.value)) return

        // Conversation fantôme : on ne montre pas le texte, message générique.
        val aperçu = if (IntelligenceThreads.isGhost(r.conversationId))
            "Ouvre la conversation pour lire sa réponse."
        else
            replyPreview(r.answer)
        // Le visage et la voix de celui qui répond : voix de la conversation
        // (clé la plus haute), sinon la principale du mix.
        val persona = ChatVoices.all(c.db, r.conversationId).let { m ->
            m.maxByOrNull { it.key }?.value ?: PersonaVoice.mix(c.db).primary
        }
        post(context, r.conversationId,
            PersonaVoice.of(persona).aiReply(aperçu),
            NotifFace.Spec(persona, BuddyMood.HAPPY))
    }

    private fun post(context: Context, conversationId: String, m: KeyNotify.Message,
                     face: NotifFace.Spec? = null) =
        postAt(context, id(conversationId), conversationId, m, face)

    private fun postAt(context: Context, id: Int, conversationId: String, m: KeyNotify.Message,
                       face: NotifFace.Spec? = null, channel: String = "points",
                       urgent: Boolean = false) {
        var b = NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_notification)
        if (urgent) {
            // Priorité haute, catégorie rappel, groupée par conversation.
            b = b.setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setGroup("validation:$conversationId")
        }
        b = b.setContentTitle(m.title)
            .setContentText(m.body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(m.body))
            .setContentIntent(Notifications.openRoute(context,
                Routes.coach("Halyn", conversationId = conversationId), id))
        val n = NotifFace.face(b, context, face)
            .setAutoCancel(true)
            .build()
        // Un échec de post est ignoré.
        runCatching { NotificationManagerCompat.from(context).notify(id, n) }
    }

    /** Faut-il notifier pour ce run ? Terminé, non lu, sans erreur ni action
     * en attente, avec une réponse non vide et non arrêtée. Pur. */
    fun worthNotifying(r: ChatRunner.Run): Boolean =
        !r.busy && !r.seen && r.error == null && r.pending == null &&
            r.answer.isNotBlank() && r.answer.trim() != "_Réponse arrêtée._"

    /** La réponse terminée est-elle toujours non lue ? Pur. */
    fun stillUnseen(finished: ChatRunner.Run, now: ChatRunner.Run?): Boolean =
        now != null && now.conversationId == finished.conversationId &&
            !now.busy && !now.seen && now.answer == finished.answer

    /** Délai avant de notifier une réponse quand l'app est au premier plan. */
    const val ON_SCREEN_GRACE_MS = 2500L

    /** Délai avant de notifier une validation quand l'app est au premier plan. */
    const val PENDING_IN_APP_MS = 10_000L
}
