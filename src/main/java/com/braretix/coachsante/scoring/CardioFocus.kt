/*
 * Holds the shares of zone 1-5 cardio time that Cardio.focus computes.
 */
package com.braretix.coachsante.scoring

/**
 * Each value is a fraction; for example, 30 of 60 minutes gives 0.5.
 */
data class CardioFocus(val lowAerobic: Double, val highAerobic: Double, val anaerobic: Double)
