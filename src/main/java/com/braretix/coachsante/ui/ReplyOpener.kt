package com.braretix.coachsante.ui

import androidx.navigation.NavHostController
import com.braretix.coachsante.ai.ChatRunner

class ReplyOpener(
    private val reply: ChatRunner.Run,
    private val nav: NavHostController
) {

    /**
     * Lets callers invoke the opener directly, as opener().
     */
    operator fun invoke() = openReply(reply, nav)
}
