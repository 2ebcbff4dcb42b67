/*
 * Defines a file-private constant for one minute, counted in milliseconds.
 */
package com.braretix.coachsante.notify

private const val MIN = 60_000L
