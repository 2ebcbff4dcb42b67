/*
 * Forwards the share-with-Orbe switch to CalendarAccess.setShareWithOrbe, suspending until it
 * returns.
 */
package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.calendar.CalendarAccess

suspend fun shareWithOrbe(access: CalendarAccess, on: Boolean) =
    access.setShareWithOrbe(on)
