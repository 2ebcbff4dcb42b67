package com.braretix.coachsante.sport

import kotlinx.serialization.Serializable

/**
 * Swimming stroke and work types. The `label` is the French display name.
 */
@Serializable
enum class Stroke(val label: String) {
    /**
     * Serialized by constant name, so renaming a constant changes stored values.
     */
    FREE("crawl"),
    BACK("dos"),
    BREAST("brasse"),
    FLY("papillon"),
    IM("4 nages"),
    KICK("battements (planche)"),
    PULL("pull-buoy"),
    DRILL("éducatifs"),
    CHOICE("nage au choix"),
}
