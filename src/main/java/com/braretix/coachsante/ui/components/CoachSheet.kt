package com.braretix.coachsante.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.ui.orbe.OrbeSheet
import com.braretix.coachsante.ui.theme.CoachColors

/** Coins supérieurs arrondis à 30dp, coins inférieurs droits. */
private val OrbeSheetShape = RoundedCornerShape(
    topStart = 30.dp, topEnd = 30.dp,
)

/**
 * Shows content in an OrbeSheet with no drag handle and with dark status-bar icons forced;
 * dismissal is reported through onDismissRequest (or its other name, onDismiss).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CoachSheet(
    onDismissRequest: () -> Unit = {},
    modifier: Modifier = Modifier,
    sheetState: SheetState = rememberModalBottomSheetState(),
    containerColor: Color = CoachColors.cardRaised,
    contentColor: Color = CoachColors.textPrimary,
    dragHandle: @Composable (() -> Unit)? = { BottomSheetDefaults.DragHandle() },
    onDismiss: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) = OrbeSheet(
    onDismissRequest = onDismiss ?: onDismissRequest,
    showDragHandle = false,
    forceDarkStatusBarIcons = true,
    content = content,
)
