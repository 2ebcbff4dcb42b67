package com.braretix.coachsante.ui.screens
