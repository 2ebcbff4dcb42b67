/*
 * Holds the Samsung Health access state and derives from it the card's short label, its
 * explanatory hint and whether a tap can act. The granted and total counts only matter for
 * AUTHORIZED, where a partial grant changes the text and makes the card actionable. fromError maps
 * an error code to a status and keeps the code and message as detail, which the ERROR hint shows.
 */
package com.braretix.coachsante.data.samsung

/**
 * État d'accès à Samsung Health sur ce téléphone : installation, version,
 * validation Samsung, nombre d'autorisations accordées.
 */
data class SamsungState(
    val status: SamsungStatus,
    val granted: Int = 0,
    val total: Int = 0,
    val detail: String? = null,
) {
    /** Libellé court pour la puce de la carte. */
    val label: String get() = when (status) {
        SamsungStatus.CHECKING -> "Vérification…"
        SamsungStatus.UNSUPPORTED_ANDROID -> "Android 10 requis"
        SamsungStatus.NOT_INSTALLED -> "Non installé"
        SamsungStatus.UPDATE_NEEDED -> "À mettre à jour"
        SamsungStatus.NOT_VALIDATED -> "Pas encore validé"
        SamsungStatus.TO_AUTHORIZE -> "À autoriser"
        // A partial grant shows the counts, so granted 2 of total 4 gives "2/4 autorisés". A total
        // of 0 means the counts are unknown, and the plain label is shown instead.
        SamsungStatus.AUTHORIZED -> if (total > 0 && granted < total) "$granted/$total autorisés" else "Autorisé"
        SamsungStatus.ERROR -> "Indisponible"
    }

    /** Phrase qui explique l'état à l'utilisateur. */
    val hint: String get() = when (status) {
        SamsungStatus.CHECKING -> "Apnée du sommeil, score d'énergie, rythme irrégulier, score de sommeil"
        SamsungStatus.UNSUPPORTED_ANDROID ->
            "Samsung Health ne partage ces mesures qu'à partir d'Android 10."
        SamsungStatus.NOT_INSTALLED ->
            "Samsung Health n'est pas installé sur ce téléphone."
        SamsungStatus.UPDATE_NEEDED ->
            "Ouvre Samsung Health et mets-le à jour, puis touche ici."
        SamsungStatus.NOT_VALIDATED ->
            "Samsung n'a pas encore validé Halyn. En attendant, ça ne marche qu'avec le mode développeur de Samsung Health."
        SamsungStatus.TO_AUTHORIZE ->
            "Touche pour autoriser : apnée du sommeil, score d'énergie, rythme irrégulier, score de sommeil."
        SamsungStatus.AUTHORIZED ->
            if (total > 0 && granted < total) "Touche pour autoriser le reste."
            else "Apnée du sommeil, score d'énergie, rythme irrégulier, score de sommeil"
        SamsungStatus.ERROR ->
            "Samsung Health ne répond pas${detail?.let { " ($it)" } ?: ""}. Touche pour réessayer."
    }

    /** Peut-on agir en touchant la carte ? */
    val actionable: Boolean get() = status in setOf(
        SamsungStatus.UPDATE_NEEDED, SamsungStatus.TO_AUTHORIZE,
        SamsungStatus.ERROR, SamsungStatus.NOT_VALIDATED,
    ) || (status == SamsungStatus.AUTHORIZED && granted < total)

    companion object {
        /** Traduit un code d'erreur Samsung Health en état. */
        fun fromError(code: Int?, authorization: Boolean, message: String? = null): SamsungState {
            // Detail joins the code and at most 80 characters of the message, so code 3000 with
            // message "x" gives "3000 · x". With neither, detail is null and the hint adds no
            // parentheses.
            val detail = listOfNotNull(code?.toString(), message?.take(80))
                .joinToString(" · ").ifEmpty { null }
            val status = when (code) {
                2000 -> SamsungStatus.TO_AUTHORIZE
                3000 -> SamsungStatus.NOT_INSTALLED
                3001,
                3002,
                3003 -> SamsungStatus.UPDATE_NEEDED
                1002,
                2003 -> SamsungStatus.NOT_VALIDATED
                else -> if (authorization) SamsungStatus.NOT_VALIDATED else SamsungStatus.ERROR
            }
            // The counts are left at 0 because none of the statuses produced here uses them.
            return SamsungState(status, detail = detail)
        }
    }
}
