/*
 * Groups a label, an emoji and a JStyle; being private, it is visible only here.
 */
package com.braretix.coachsante.ui.screens

private data class IconOption(val label: String, val emoji: String, val style: JStyle)
