package com.braretix.coachsante.experiments

/** Confiance dans le verdict, avec son libellé. */
enum class Confidence(val label: String) { NONE("insuffisante"), LOW("faible"), MEDIUM("moyenne"), HIGH("élevée") }
