package com.braretix.coachsante.ai

/** Événements du streaming : tokens de texte au fur et à mesure + message final. */
sealed interface StreamEvent {
    /**
     * One text token, emitted as soon as it is received.
     */
    data class TextDelta(val text: String) : StreamEvent
    data class Done(val message: ApiMessage) : StreamEvent
}
