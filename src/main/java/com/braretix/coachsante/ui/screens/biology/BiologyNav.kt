package com.braretix.coachsante.ui.screens.biology

/** Navigation callbacks for the Biology screens. */
class BiologyNav(
  val settings: () -> Unit,
  val bloodTest: (String) -> Unit,
  val bloodMarker: (String) -> Unit,
  val biomarker: (String) -> Unit,
  val confidence: () -> Unit,
  val nudge: (assetId: String, reason: String) -> Unit,
)
