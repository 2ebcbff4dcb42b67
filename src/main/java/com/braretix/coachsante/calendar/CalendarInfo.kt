package com.braretix.coachsante.calendar

/** Un agenda du téléphone, servi par un compte (Google, etc.). */
data class CalendarInfo(
    val id: Long,
    val name: String,
    val account: String,
    val accountType: String,       // ex. "com.google"
    val color: Int,
    val writable: Boolean,         // écriture permise (propre à l'agenda)
    val primary: Boolean,          // agenda par défaut du compte
    val visible: Boolean,
) {
    /**
     * An exact match on the account type; defaultWritable ranks calendars by this flag.
     */
    val google get() = accountType == "com.google"
}
