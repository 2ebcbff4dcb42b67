/*
 * Five named landscape choices, with no data attached to any.
 */
package com.braretix.coachsante.ui.components

enum class Landscape { HILLS, EVEREST, LAKE, FOREST, CITY }
