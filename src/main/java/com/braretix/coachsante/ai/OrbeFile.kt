package com.braretix.coachsante.ai

import kotlinx.serialization.Serializable

/** Fichier nommé, rangé dans un dossier, avec son contenu et sa date de mise à jour. */
@Serializable
data class OrbeFile(val id: String, val folder: String, val name: String, val content: String, val updatedAt: Long)
