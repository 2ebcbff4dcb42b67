/*
 * Saves a program plan by passing it unchanged to the store.
 */
package com.braretix.coachsante.ui.screens.activity

import com.braretix.coachsante.strength.ProgramPlan
import com.braretix.coachsante.strength.ProgramStore

suspend fun savePlan(store: ProgramStore, plan: ProgramPlan) = store.savePlan(plan)
