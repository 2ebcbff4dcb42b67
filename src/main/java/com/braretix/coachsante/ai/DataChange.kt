/*
 * Immutable record of one change to a piece of data, with optional previous value.
 */
package com.braretix.coachsante.ai

data class DataChange(val title: String, val before: String?, val after: String, val replaces: Boolean, val simple: Boolean = false)
