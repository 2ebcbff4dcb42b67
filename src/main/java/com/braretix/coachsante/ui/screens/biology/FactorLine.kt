/*
 * Holds one factor row: title, subtitle, a Fresh state and an optional click handler.
 */
package com.braretix.coachsante.ui.screens.biology

internal class FactorLine(val title: String, val sub: String, val state: Fresh, val onClick: (() -> Unit)?)
