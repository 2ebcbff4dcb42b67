package com.braretix.coachsante.importer.ui

import android.net.Uri

/** Un fichier choisi par l’utilisateur. */
data class PickedFile(val uri: Uri, val name: String, val size: Long)
