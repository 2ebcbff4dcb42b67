/*
 * Timeline rows share this interface, which only requires a string key.
 */
package com.braretix.coachsante.ui.screens

internal interface TlEntry { val key: String }
