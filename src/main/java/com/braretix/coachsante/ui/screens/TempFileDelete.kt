package com.braretix.coachsante.ui.screens

import java.io.File

/** Supprime le fichier temporaire éventuel ; sans effet sinon. */
internal fun deleteTempFile(temp: File?): Boolean? = temp?.delete()
