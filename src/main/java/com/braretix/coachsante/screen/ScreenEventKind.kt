/*
 * Lists the five kinds of interaction a ScreenEvent can record.
 */
package com.braretix.coachsante.screen

enum class ScreenEventKind { SCREEN_ON, SCREEN_OFF, UNLOCK, APP_RESUMED, APP_PAUSED }
