/*
 * Wraps a finished chat run so that invoking it reopens the Halyn coach route at the run's
 * conversation id, through the private openReply helper.
 */
package com.braretix.coachsante.ui

import androidx.navigation.NavHostController
import com.braretix.coachsante.ai.ChatRunner

class ReplyOpener(
    private val reply: ChatRunner.Run,
    private val nav: NavHostController
) {

    operator fun invoke() = openReply(reply, nav)
}

/** Rouvre la conversation où la réponse est arrivée. */
private fun openReply(reply: ChatRunner.Run, nav: NavHostController) {
    nav.navigate(Routes.coach("Halyn", conversationId = reply.conversationId))
}
