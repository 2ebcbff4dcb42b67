package com.braretix.coachsante.ui.screens

// Left out of the build: the body of OrbeHomeScreen (HomeOrbe.kt) mixed two versions of the home
// page. This is the version drawn with GlassAtmosphere / ScrollContent / HomeHeader / sectionRenderer,
// names that stand nowhere in the tree (and HomeSection.ASSISTANT, HomeNav.navHidden,
// HomeNav.onWatchLiveChange do not exist). The kept version is OrbeHomeRefreshContent
// (HomeOrbeKt.kt) -> OrbePage + OrbeHomeContent + orbePageContent, which fits the tree.
// The fragment below stood inside PullToRefreshBox { ... } of OrbeHomeScreen.

    // Keyed on the displayed day, so the gesture detector restarts after each day change.
    Box(Modifier.fillMaxSize().pointerInput(selectedEpochDay) {
        detectHorizontalDragGestures(
            onDragStart = { swipeAccum[0] = 0f },
            onDragEnd = {
                val step = when {
                    // Positive drag amounts move right; the sign is reversed so that a rightward
                    // swipe goes back in time.
                    swipeAccum[0] > swipeThreshold -> -1L   // swipe right → earlier day
                    swipeAccum[0] < -swipeThreshold -> 1L   // swipe left → next day
                    else -> 0L
                }
                if (step != 0L) {
                    val nd = LocalDate.ofEpochDay(selectedEpochDay + step)
                    // Never moves past today; earlier days have no lower bound.
                    if (!nd.isAfter(today)) selectedEpochDay = nd.toEpochDay()
                }
                swipeAccum[0] = 0f
            },
            onDragCancel = { swipeAccum[0] = 0f },
            onHorizontalDrag = { _, dragAmount -> swipeAccum[0] += dragAmount },
        )
    }) {
    com.braretix.coachsante.ui.GlassAtmosphere(atm, Modifier.matchParentSize())
    ScrollContent(
        container = container,
        bottomPadding = bottomPadding,
        modifier = Modifier,
        header = {
            HomeHeader(
                state = healthState,
                watchName = if (settings?.demoMode == true) "Montre Sync" else null,
                watchConfirmed = watchConfirmed,
                score = s.total,
                companion = companion,
                whoop = d?.scoreWhoop,
                apple = d?.scoreApple,
                day = selectedDate,
                daysMissing = watchGap.daysMissing,
                nextCheckIn = watchGap.nextCheckIn,
                now = now,
                syncing = healthState.refreshing,
                onSync = sync,
                onOpenSettings = nav.onOpenSettings,
                onOpenCalendar = { showCalendar = true },
                onPrevDay = { selectedEpochDay -= 1 },
                onNextDay = {
                    val next = LocalDate.ofEpochDay(selectedEpochDay + 1)
                    if (!next.isAfter(today)) selectedEpochDay = next.toEpochDay()
                },
            )
        },
        overlays = {
            // Floating assistant, shown when the ASSISTANT section is enabled and the welcome bubble is done.
            if (layout.any { it.first == HomeSection.ASSISTANT && it.second } && HomeBubbleMemory.done) {
                Box(
                    Modifier.fillMaxSize().padding(bottom = bottomPadding),
                    contentAlignment = Alignment.BottomEnd,
                ) {
                    // The bottom offset is smaller when the navigation bar is hidden: 90 dp
                    // instead of 150 dp.
                    insight(Modifier.padding(end = 16.dp, bottom = (if (nav.navHidden) 90 else 150).dp))
                }
            }
            // Insight echo pinned above the nav; opening it reopens the bubble when the assistant is available.
            InsightEcho(echo, Modifier.align(Alignment.BottomCenter).padding(horizontal = 22.dp, vertical = (bottomPadding + 76.dp)), onOpen = if (layout.any { it.first == HomeSection.ASSISTANT && it.second } && HomeBubbleMemory.done) ({ bubbleOpen.value = true }) else null)
        },
    ) { sectionRenderer(it, s, d, selectedDate, companion, hour, planned, readiness, plannedEffort, nav, onWatchLiveChange = nav.onWatchLiveChange, echo = echo) }
    } // Box swipe day
