package com.braretix.coachsante.ui.screens

/** Actions sur les données : exporter, ou demander l'effacement. */
internal class DataActions(val export: () -> Unit, val askDelete: () -> Unit)
