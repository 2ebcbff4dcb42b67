package com.braretix.coachsante.screen

/** Intervalle [start; end[ en epoch ms ; [ms] est sa durée. */
data class Span(val start: Long, val end: Long) {
    val ms: Long get() = end - start
}
