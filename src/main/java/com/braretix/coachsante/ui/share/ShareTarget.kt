/*
 * Lists share destinations with a display label and the Android package names to match; TikTok has
 * two packages.
 */
package com.braretix.coachsante.ui.share

enum class ShareTarget(val label: String, val packages: List<String>) {
    INSTAGRAM("Instagram", listOf("com.instagram.android")),
    SNAPCHAT("Snapchat", listOf("com.snapchat.android")),
    TIKTOK("TikTok", listOf("com.zhiliaoapp.musically", "com.ss.android.ugc.trill")),
    LINKEDIN("LinkedIn", listOf("com.linkedin.android")),
    X("X", listOf("com.twitter.android")),
}
