package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.shape.RoundedCornerShape

// Left out of the build: MonitorStyles.kt keeps its own plateShape (24.dp). This piece's version
// reads orbeRadius, which no file declares.
private val plateShape = RoundedCornerShape(orbeRadius)
