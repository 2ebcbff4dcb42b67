package com.braretix.coachsante.ui.map

import android.graphics.BitmapFactory
import com.braretix.coachsante.sport.GeoPoint
import com.braretix.coachsante.stubs.tiles.TileStandIn
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The route map's background: OpenStreetMap tiles fetched over HTTPS from the tile stand-in, and their disk cache. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = android.app.Application::class)
class MapTilesTest {
    companion object {
        /**
         * One server for all tests; requests keeps growing across them.
         */
        @BeforeClass @JvmStatic fun server() = TileStandIn.start()
        @AfterClass @JvmStatic fun stop() = TileStandIn.stop()
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Two nearby points, so the route fits in a few tiles at a 256 × 256 size.
     */
    private val route = listOf(GeoPoint(0, 48.8566, 2.3522), GeoPoint(60_000, 48.8600, 2.3600))

    @Test fun tilesAreFetchedDrawnAndCached() = runBlocking {
        // Counting from here ignores requests left by an earlier test.
        val before = TileStandIn.requests.size
        val map = MapTiles.render(app, route, 256, 256, dark = false)
        assertNotNull(map)
        assertEquals(256, map!!.bitmap.width)
        assertEquals(256, map.bitmap.height)
        val fetched = TileStandIn.requests.drop(before)
        // Each request is a tile path of three numbers, zoom/x/y, ending in .png.
        assertTrue(fetched.isNotEmpty() && fetched.all { Regex("/\\d+/\\d+/\\d+\\.png").matches(it) })
        // Each fetched path is cached under cacheDir/tiles with the same path.
        fetched.forEach { assertTrue(it, File(app.cacheDir, "tiles$it").isFile) }
        // A second render is served from the disk cache, without a request.
        val again = TileStandIn.requests.size
        // The dark render uses the same tiles, so it adds no request.
        assertNotNull(MapTiles.render(app, route, 256, 256, dark = true))
        assertEquals(again, TileStandIn.requests.size)
    }

    @Test fun aCachedTileThatDoesNotDecodeIsFetchedAgain() = runBlocking {
        MapTiles.render(app, route, 256, 256, dark = false)
        // A tile path that the render just fetched, so its cache file exists.
        val path = TileStandIn.requests.last()
        val file = File(app.cacheDir, "tiles$path")
        // Three bytes are not an image, so decoding the cached file fails.
        file.writeBytes(byteArrayOf(1, 2, 3))
        val before = TileStandIn.requests.size
        assertNotNull(MapTiles.render(app, route, 256, 256, dark = false))
        // The broken tile is fetched again (a tile that a slow first render missed may come with it).
        assertTrue(path in TileStandIn.requests.drop(before))
        val tile = BitmapFactory.decodeFile(file.path)
        // The cache file now holds a full 256-pixel tile again.
        assertEquals(256, tile.width)
        assertEquals(256, tile.height)
    }
}
