package com.braretix.coachsante.start

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import com.braretix.coachsante.MainActivity
import com.braretix.coachsante.stubs.cloud.CloudStandIn
import com.braretix.coachsante.stubs.healthconnect.ShadowHealthConnectClientCompanion
import com.braretix.coachsante.stubs.keystore.FakeAndroidKeyStoreProvider
import com.braretix.coachsante.stubs.messagesapi.MessagesApiStandIn
import com.braretix.coachsante.stubs.tiles.TileStandIn
import com.braretix.coachsante.stubs.weather.WeatherStandIn
import com.braretix.coachsante.testing.Screen
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import java.io.File
import kotlin.system.exitProcess

/**
 * Starts the real app in Robolectric, its host here: `main(route?, demo?)`. Robolectric creates
 * CoachSanteApp from the manifest; MainActivity is launched with the extras `route` and `demo`,
 * the app settles, a PNG of the window is written and the texts on screen are printed.
 */
fun main(args: Array<String>) {
    // The stand-ins of stubs/ start before Robolectric (which puts Conscrypt first); the app reaches them
    // unchanged: the Messages API and the forecast by host name (hosts file and trust store given to this
    // JVM), the cloud backend through its setting.
    FakeAndroidKeyStoreProvider.install()
    MessagesApiStandIn.start()
    WeatherStandIn.start()
    TileStandIn.start()
    val cloud = CloudStandIn()
    System.setProperty("orbe.cloud.url", cloud.start())
    System.setProperty("orbe.cloud.key", cloud.apiKey)
    args.getOrNull(0)?.takeIf { it.isNotBlank() && it != "-" }?.let { System.setProperty("start.route", it) }
    args.getOrNull(1)?.takeIf { it.isNotBlank() }?.let { System.setProperty("start.demo", it) }
    val result = JUnitCore().run(AppStart::class.java)
    result.failures.forEach { println("START failed: ${it.trace}") }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = [ShadowHealthConnectClientCompanion::class])
class AppStart {
    @Test
    fun start() {
        FakeAndroidKeyStoreProvider.install()
        // Frames come with the clock (Screen.idle advances it), as on a display, and not on each post: the app's
        // endless animations would otherwise never let the looper idle.
        ShadowChoreographer.setPaused(true)
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, MainActivity::class.java)
        System.getProperty("start.route")?.let { intent.putExtra(MainActivity.EXTRA_ROUTE, it) }
        System.getProperty("start.demo")?.let {
            // The demo extra is read by debuggable builds only: this run is one.
            app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
            intent.putExtra("demo", it.toBoolean())
        }
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val screen = Screen(controller.get())
        repeat(10) { screen.idle() }
        val decor = controller.get().window.decorView
        val png = File(System.getProperty("start.png", "target/start.png")).absoluteFile
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bmp))
        png.parentFile?.mkdirs()
        png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("START screenshot: $png")
        println("START screen: " + screen.allText().joinToString(" | "))
        controller.pause().stop().destroy()
    }
}
