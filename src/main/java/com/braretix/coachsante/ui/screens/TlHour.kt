/*
 * An hour marker row, keyed by "h" followed by the hour.
 */
package com.braretix.coachsante.ui.screens

internal class TlHour(val h: Int) : TlEntry {
    override val key = "h$h"
}
