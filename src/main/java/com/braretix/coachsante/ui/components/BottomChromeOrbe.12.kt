package com.braretix.coachsante.ui.components
