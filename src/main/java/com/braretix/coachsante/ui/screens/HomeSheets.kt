/*
 * Thin entry points that pass the home-edit and category sheets on to their Orbe implementations.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.runtime.Composable
import com.braretix.coachsante.AppContainer

@Composable fun EditHomeSheet(layout: List<Pair<HomeSection, Boolean>>, onSave: (List<Pair<HomeSection, Boolean>>) -> Unit, onDismiss: () -> Unit) =
    OrbeEditHomeSheet(layout, onSave, onDismiss)

/**
 * The callee takes container before onDismiss, so the arguments are reordered here, and container
 * defaults to null.
 */
@Composable internal fun CategoriesSheet(categories: List<Category>, onDismiss: () -> Unit, container: AppContainer? = null) =
    OrbeCategoriesSheet(categories, container, onDismiss)
