/*
 * Wraps an event as a timeline row, keyed by its time and title.
 */
package com.braretix.coachsante.ui.screens

internal class TlEv(val e: TlOrbeEvent, val first: Boolean) : TlEntry {
    override val key = "e${e.time}${e.title}"
}
