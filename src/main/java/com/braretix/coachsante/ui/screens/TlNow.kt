/*
 * One shared row marking the present moment, with a fixed key.
 */
package com.braretix.coachsante.ui.screens

internal object TlNow : TlEntry { override val key = "now" }
