/*
 * Lists the two lifecycle states a workout session can be in.
 */
package com.braretix.coachsante.strength

enum class SessionStatus { ACTIVE, FINISHED }
