package com.braretix.coachsante.ui.screens

import java.time.LocalDate

/**
 * Demande de choix de date : titre affiché et date initiale.
 * onPicked reçoit la date retenue.
 */
class DateRequest(val title: String, val initial: LocalDate, val onPicked: (LocalDate) -> Unit)
