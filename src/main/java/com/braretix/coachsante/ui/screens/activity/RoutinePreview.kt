package com.braretix.coachsante.ui.screens.activity

import androidx.compose.runtime.Composable

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.strength.Routine

import java.time.LocalDate

/** Shows the routine preview through [RoutinePreviewOrbe]. */
@Composable
fun RoutinePreviewSheet(
    container: AppContainer,
    programRoutine: Routine,
    date: LocalDate,
    today: LocalDate,
    activeSession: Boolean,
    onDismiss: () -> Unit,
    onEdit: () -> Unit,
    onStarted: () -> Unit,
    onResume: () -> Unit,
) = RoutinePreviewOrbe(container, programRoutine, date, today, activeSession, onDismiss, onEdit, onStarted, onResume)
