package com.braretix.coachsante.ui.share

/** Ce que partage une story ; son nom est le segment {kind} de la route `share/{kind}/{arg}`. */
enum class ShareKind { HOME, ACTIVITY, ATTENDANCE, BIOLOGY, REPORT, SESSION, WORKOUT }
