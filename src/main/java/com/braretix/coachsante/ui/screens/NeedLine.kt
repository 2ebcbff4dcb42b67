/*
 * Holds one display row: a sign character, label, optional note and value.
 */
package com.braretix.coachsante.ui.screens

internal data class NeedLine(val sign: Char, val label: String, val note: String?, val value: String)
