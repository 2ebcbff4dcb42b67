/*
 * Makes short random string ids from the first twelve characters of a random UUID.
 */
package com.braretix.coachsante.strength

import java.util.UUID

fun newId(): String = UUID.randomUUID().toString().take(12)
