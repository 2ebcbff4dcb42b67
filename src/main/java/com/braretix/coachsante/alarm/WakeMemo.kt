package com.braretix.coachsante.alarm

import kotlinx.serialization.Serializable

/** Serializable wake memo: what's armed/expected, what we decided, ring state. */
@Serializable
data class WakeMemo(
    val armedFor: Long? = null,            // the BedAt the alarm was armed for
    val armedAt: Long? = null,             // when the plan was made
    val liveAt: Long? = null,              // when live tracking was engaged
    val liveFor: Long? = null,             // the BedAt live tracking follows
    val decidedFor: Long? = null,          // the BedAt whose go/skip decision was already made
    val ringAt: Long? = null,              // set while actively ringing
    val watchFirst: Boolean = false,       // alarm rings on the watch first
    val reinforceAt: Long? = null,         // next due completion reinforcement (watch-first)
    val watchRangAt: Long? = null,         // when ringAt was last armed as a watch ring
    val watchStopAt: Long? = null,         // when the watch reported a stop
    val phoneStopAt: Long? = null,         // when the phone dismissed without a watch stop
    val awakeAt: Long? = null,             // when the "are you awake?" prompt fired for this plan
    val doneFor: Long? = null,             // the BedAt whose night was explicitly dismissed
)
