/*
 * Serializable data class holding three integer fields, copyable and comparable by value.
 */
package com.braretix.coachsante.scoring

import kotlinx.serialization.Serializable

@Serializable
data class StageSeg(val s: Int, val e: Int, val l: Int)
