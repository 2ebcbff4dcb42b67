package com.braretix.coachsante.alarm

import android.content.Context
import com.braretix.coachsante.AppContainer

/** Records when the phone stopped the alarm, then confirms awake. */
internal suspend fun onPhoneStoppedBlock(container: AppContainer, context: Context, now: Long) {
    // The stop time is written before confirmation, keeping this order on every call.
    WakeCoordinator.update(container) { it.copy(phoneStopAt = now) }
    WakeCoordinator.confirmAwake(context, now, refresh = true)
}
