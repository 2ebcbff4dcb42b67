/*
 * Calls the automatic appearance's update with the given context and returns its result.
 */
package com.braretix.coachsante.ui.screens

import android.content.Context
import com.braretix.coachsante.ui.theme.AutoAppearance

suspend fun appearancePickerLocate(auto: AutoAppearance, context: Context) = auto.update(context)
