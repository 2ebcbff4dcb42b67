/*
 * Lists the three states a single set can take.
 */
package com.braretix.coachsante.strength

enum class SetState { TODO, RUNNING, DONE }
