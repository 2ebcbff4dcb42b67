package com.braretix.coachsante.ui

import android.net.Uri
import java.time.LocalDate

/** Les routes de navigation de l'app et leurs constructeurs (jours en jour epoch). */
object Routes {
    const val TODAY = "home"
    const val JOURNAL = "journal"
    const val STRESS = "stress/{day}"
    const val ENERGY = "energy/{day}"
    const val TIMELINE = "timeline/{day}"
    const val SLEEPLESS = "sleepless/{choice}"

    fun detail(kind: String, day: LocalDate) = "detail/$kind/${day.toEpochDay()}"
    fun activityDetail(key: String, day: LocalDate) = "activity-detail/$key/${day.toEpochDay()}"
    fun timeline(day: LocalDate) = "timeline/${day.toEpochDay()}"
    fun routine(id: String) = "routine/$id"
    fun summary(id: String) = "session-summary/$id"
    fun exercise(id: String) = "exercise/$id"
    fun exerciseInSession(id: String, session: String, ex: String) = "exercise/$id?session=$session&ex=$ex"
    fun experiment(id: String) = "experiment/$id"
    fun goal(id: String) = "goal/$id"

    /**
     * La conversation avec Halyn : [title] dit d'où l'on vient, [question] est le sujet, posé tout
     * de suite si [send] (ou pour un point de bilan, ou un rappel) ; [cid] ou [conversationId]
     * rouvre une conversation.
     */
    fun coach(
        title: String,
        question: String? = null,
        cid: String? = null,
        send: Boolean = false,
        conversationId: String? = null,
        isPoint: Boolean = false,
        remind: Boolean = false,
    ): String = buildString {
        append("intelligence?from=").append(Uri.encode(title))
        (cid ?: conversationId)?.let { append("&conv=").append(Uri.encode(it)) }
        question?.let { append("&topic=").append(Uri.encode(it)) }
        append("&send=").append(question != null && (send || isPoint || remind))
    }
}
