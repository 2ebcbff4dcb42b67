package com.braretix.coachsante.ui.screens.strength

// Left out of the build: a second OExSort without labels; SeancesStrengthOrbe.kt uses the one in OExSort.kt (its chips read sort.label).

private enum class OExSort { RECENT, FREQUENT, HEAVY, NAME }
