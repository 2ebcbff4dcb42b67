/*
 * Picks the next permission request from the granted, asked and blocked sets, and lists the kinds
 * that any request covers.
 */
package com.braretix.coachsante.onboarding

object PermissionPlan {

    /**
     * Request order for next, separate from PermKind declaration order; Health Connect comes after
     * the runtime kinds and before the settings pages.
     */
    private val ORDER = listOf(
        PermKind.NOTIFICATIONS, PermKind.ACTIVITY, PermKind.LOCATION, PermKind.MICROPHONE,
        PermKind.CALENDAR, PermKind.HEALTH_CONNECT,
        PermKind.EXACT_ALARMS, PermKind.FULL_SCREEN, PermKind.BATTERY,
        PermKind.SCREEN_TIME, PermKind.MUSIC,
    )

    fun applicable(sdk: Int): List<PermKind> = PermKind.entries.filter { sdk >= it.minSdk }

    /** La prochaine demande à faire, ou null si tout est statué. « Statué » =
     *  autorisé, déjà demandé (refus = sauter, jamais resolliciter), bloqué, ou
     *  hors de portée (API trop basse). */
    fun next(
        sdk: Int,
        granted: Set<PermKind>,
        asked: Set<PermKind>,
        blocked: Set<PermKind> = emptySet(),
    ): PermRequest? {
        val pending = ORDER.filter {
            sdk >= it.minSdk && it !in granted && it !in asked && it !in blocked
        }
        val runtimes = pending.filter { it.type == PermType.RUNTIME }
        // Every pending runtime kind goes into one request, so nothing else is offered while any
        // of them remains.
        if (runtimes.isNotEmpty()) return PermRequest.Runtime(runtimes)
        val head = pending.firstOrNull() ?: return null
        // Example: on API 34, with every runtime kind settled and Health Connect already asked,
        // head is EXACT_ALARMS and a single Settings request results.
        return if (head.type == PermType.HEALTH_CONNECT) PermRequest.HealthConnect
        else PermRequest.Settings(head)
    }

    /**
     * HealthConnect carries no list, so its single kind is supplied here.
     */
    fun kindsOf(r: PermRequest): List<PermKind> = when (r) {
        is PermRequest.Runtime -> r.kinds
        PermRequest.HealthConnect -> listOf(PermKind.HEALTH_CONNECT)
        is PermRequest.Settings -> listOf(r.kind)
    }
}
