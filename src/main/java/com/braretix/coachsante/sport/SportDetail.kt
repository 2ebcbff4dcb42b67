package com.braretix.coachsante.sport

/** Everything we could read from one HC exercise session. */
data class SportDetail(
    val exerciseType: Int?,
    val route: List<GeoPoint>?,
    /** true when the session has a route that needs consent before it can be read */
    val routeNeedsConsent: Boolean,
    val laps: List<SwimLap>,
    /** stroke label → cumulated ms */
    val strokes: Map<String, Long>,
)
