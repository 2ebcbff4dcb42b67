/*
 * Quick settings tile that toggles night recording: when shown it mirrors NightService's running
 * state, and a tap starts or stops the service.
 */
package com.braretix.coachsante.alarm

import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

/** Tuile rapide « Je vais dormir » : démarre ou arrête la nuit en un geste. */
class SleepTileService : TileService() {
    override fun onStartListening() {
        qsTile?.let {
            it.state = if (NightService.state.value.running) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
            it.label = "Je vais dormir"
            it.updateTile()
        }
    }

    override fun onClick() {
        if (NightService.state.value.running) NightService.stop(this)
        else NightService.start(this)
        qsTile?.let {
            // Inverts the tile's own current state instead of rereading NightService.state after
            // the start or stop call.
            it.state = if (it.state == Tile.STATE_ACTIVE) Tile.STATE_INACTIVE else Tile.STATE_ACTIVE
            it.updateTile()
        }
    }
}
