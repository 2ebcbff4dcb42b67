/*
 * Maps every device kind to the French label shown on screen.
 */
package com.braretix.coachsante.importer.ui

import com.braretix.coachsante.importer.mapping.DeviceKind

/** Libellé français d'un type d'appareil. */
fun kindLabel(kind: DeviceKind): String = when (kind) {
    DeviceKind.WATCH -> "montre"
    DeviceKind.PHONE -> "iPhone"
    DeviceKind.APP -> "app"
}
