/*
 * How a kind is requested: Health Connect, a grouped dialog, or a settings page.
 */
package com.braretix.coachsante.onboarding

enum class PermType { HEALTH_CONNECT, RUNTIME, SETTINGS }
