package com.braretix.coachsante.data.samsung

/** États possibles de l'accès à Samsung Health. */
enum class SamsungStatus {
    CHECKING,                 // vérification en cours
    /**
     * Below Android 10.
     */
    UNSUPPORTED_ANDROID,      // sous Android 10
    NOT_INSTALLED,            // Samsung Health absent
    UPDATE_NEEDED,            // version trop ancienne / SDK manquant
    /**
     * fromError maps codes 1002 and 2003 here.
     */
    NOT_VALIDATED,            // l'appli n'est pas validée par Samsung
    /**
     * fromError maps code 2000 here.
     */
    TO_AUTHORIZE,             // au moins une mesure à autoriser
    AUTHORIZED,               // accès accordé
    ERROR,                    // Samsung Health ne répond pas
}
