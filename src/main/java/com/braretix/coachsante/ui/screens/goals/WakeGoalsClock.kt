/*
 * Returns receiver's clock bound to that receiver as an Int-to-String function.
 */
package com.braretix.coachsante.ui.screens.goals

import com.braretix.coachsante.alarm.WakeGoals

fun clockReference(receiver: WakeGoals): (Int) -> String = receiver::clock
