package com.braretix.coachsante.ui

import androidx.navigation.NavHostController

/** Opens the Coach chat on the given nudge thread. */
fun navigateOpenNudgeIn(nav: NavHostController, title: String, cid: String) = nav.navigate(Routes.coach(title, cid = cid))
