package com.braretix.coachsante.ui

import androidx.navigation.NavHostController

/** Navigue vers la conversation préparée d'un point. */
fun openPointInNavigate(nav: NavHostController, title: String, cid: String) =
    nav.navigate(Routes.coach(title, cid = cid))
