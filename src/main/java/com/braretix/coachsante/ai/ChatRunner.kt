package com.braretix.coachsante.ai

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Une réponse du coach à la fois, suivie en mémoire hors de tout écran ; l'état courant est
 * publié dans [state].
 */
object ChatRunner {

    /** Appelé quand une réponse se termine et n'est plus en cours. */
    @Volatile var onFinished: ((Run) -> Unit)? = null

    /** Appelé quand une écriture attend la validation de l'utilisateur. */
    var onPending: ((Run) -> Unit)? = null

    /** Appelé quand l'écriture en attente est tranchée ou abandonnée ; reçoit l'id de la conversation. */
    var onResolved: ((String) -> Unit)? = null

    /** Appelé quand la réponse d'une conversation a été lue ; reçoit son id. */
    @Volatile var onSeen: ((String) -> Unit)? = null

    /** Appelé quand la réponse s'arrête : fin normale, arrêt ou annulation. */
    var onEnded: (() -> Unit)? = null

    /** Appelé au lancement d'une réponse. */
    var onStarted: (() -> Unit)? = null

    /**
     * Ce que le chat a besoin d’afficher, immuable — l’écran lit, il ne touche jamais.
     *
     * @property streaming ce qui s’écrit en direct, jetons au fil de l’eau.
     * @property answer la réponse finale (vide tant qu’elle n’est pas rendue).
     * @property error dernier échec, s’il y en a un.
     * @property seen la réponse a été lue ([markSeen]).
     */
    data class Run(
        val conversationId: String,
        val busy: Boolean = true,
        val streaming: String = "",
        val answer: String = "",
        val toolNote: String? = null,
        val steps: List<String> = emptyList(),
        val error: CoachChat.Outcome? = null,
        /** Une écriture en attente de validation, avec la réponse à compléter. */
        val pending: Pair<DataChange, CompletableDeferred<Boolean>>? = null,
        val seen: Boolean = false,
    ) {
        /**
         * Aperçu de la réponse (ou du texte en cours) : sans balises `[[...]]` ni Markdown,
         * lignes vides retirées, 220 caractères au plus.
         */
        val preview: String get() {
            // While answer is still blank, the preview follows the streamed text.
            val raw = (answer.ifBlank { streaming })
                .replace(Regex("\\[\\[[^\\]]*\\]\\]"), "")
                .replace(Regex("[#*_`>|]"), "")
                .lines().map { it.trim() }.filter { it.isNotBlank() }.joinToString(" ")
            // Counts UTF-16 characters, so a 300-character answer keeps its first 220.
            return raw.take(220)
        }
    }

    /**
     * Null until the first start.
     */
    private val _state = kotlinx.coroutines.flow.MutableStateFlow<Run?>(null)
    val state: kotlinx.coroutines.flow.StateFlow<Run?> = _state

    /** **Cette** conversation a-t-elle une réponse en cours ? */
    fun busy(conversationId: String): Boolean =
        _state.value?.let { it.busy && it.conversationId == conversationId } == true

    /**
     * Envoie et suit la réponse jusqu'au bout dans `scope`.
     * Ne fait RIEN si une réponse est déjà en cours.
     */
    fun start(
        scope: CoroutineScope,
        chat: CoachChat,
        conversationId: String,
        text: String,
        attachments: List<CoachChat.Attachment>,
        origin: String?,
        mode: ChatMode,
        model: ClaudeModel?,
        onSteps: (String) -> String = { it },
    ) {
        // Any busy run blocks a new one, even for another conversation; an idle run is simply
        // replaced, dropping its answer and seen flag.
        if (_state.value?.busy == true) return
        _state.value = Run(conversationId = conversationId)
        // runCatching keeps a failing listener from preventing the launch; the same holds for
        // every callback here.
        onStarted?.runCatching { invoke() }
        job = scope.launch {
            val outcome = chat.send(
                text = text,
                onDelta = { partial ->
                    // Le texte affiché est débarrassé des réponses rapides et des suites proposées.
                    _state.update { it?.copy(streaming = FollowUps.split(QuickReplies.strip(partial)).first, toolNote = null) }
                },
                onTool = { step -> _state.update { it?.copy(toolNote = onSteps(step), steps = it.steps + step) } },
                origin = origin,
                conversationId = conversationId,
                mode = mode,
                model = model,
                confirmWrite = { change ->
                    val deferred = CompletableDeferred<Boolean>()
                    _state.update { it?.copy(pending = change to deferred) }
                    _state.value?.let { run -> onPending?.runCatching { invoke(run) } }
                    // `finally` : prévenir aussi quand l'attente est annulée.
                    try { deferred.await() } finally {
                        // Runs on a normal answer and when stop() cancels the job during the wait.
                        onResolved?.runCatching { invoke(conversationId) }
                    }
                },
                attachments = attachments,
            )
            // The final answer is rebuilt from streaming; error stays null when the outcome is Ok.
            _state.update { r ->
                r?.copy(
                    busy = false,
                    answer = FollowUps.split(QuickReplies.strip(r.streaming)).first,
                    toolNote = null,
                    error = outcome.takeIf { it != CoachChat.Outcome.Ok },
                    pending = null,
                )
            }
            // onEnded can fire more than once per run: here, again from invokeOnCompletion, and
            // from stop() too, so listeners must tolerate repeats.
            onEnded?.runCatching { invoke() }
            val finished = _state.value
            // Read again after the update; onFinished fires only while the current state is a
            // finished run.
            if (finished != null && !finished.busy) {
                onFinished?.runCatching { invoke(finished) }
            }
        }
        // Aussi à l'annulation du job.
        job?.invokeOnCompletion { onEnded?.runCatching { invoke() } }
    }

    private var job: Job? = null

    /**
     * Arrête net la réponse qui coule, en gardant le texte déjà reçu suivi de la mention d'arrêt.
     * Une écriture en attente est refusée.
     */
    fun stop() {
        val r = _state.value ?: return
        if (!r.busy) return
        // Refuse l'écriture en attente pour ne pas laisser le coach bloqué.
        r.pending?.second?.complete(false)
        job?.cancel()
        // Example: streaming "Bonjour  " gives "Bonjour\n\n_Réponse arrêtée._"; blank streaming
        // gives the mention alone.
        val kept = r.streaming.trimEnd().let { if (it.isBlank()) "_Réponse arrêtée._" else "$it\n\n_Réponse arrêtée._" }
        _state.value = r.copy(
            busy = false,
            streaming = kept,
            answer = kept,
            toolNote = null,
            pending = null,
        )
        onEnded?.runCatching { invoke() }
    }

    /** Valide ou refuse l’écriture en attente. No-op s’il n’y en a pas. */
    fun resolvePending(ok: Boolean) {
        val p = _state.value?.pending ?: return
        // Pending is cleared before completing, so the resumed coroutine never sees the old
        // request; a second call finds null and returns, completing at most once.
        _state.update { it?.copy(pending = null) }
        p.second.complete(ok)
    }

    /**
     * Marque comme lue la réponse de `conversationId` (la réponse courante si `null`)
     * et prévient [onSeen].
     */
    fun markSeen(conversationId: String? = null) {
        _state.update { r ->
            if (r != null && (conversationId == null || r.conversationId == conversationId)) r.copy(seen = true) else r
        }
        // Reads state again so onSeen fires only when the matching run is actually marked seen.
        _state.value?.takeIf { it.seen && (conversationId == null || it.conversationId == conversationId) }
            ?.let { r -> onSeen?.runCatching { invoke(r.conversationId) } }
    }
}
