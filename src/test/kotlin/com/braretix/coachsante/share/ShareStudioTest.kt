package com.braretix.coachsante.share

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.scoring.LogicalDay
import com.braretix.coachsante.testing.Screen
import com.braretix.coachsante.ui.share.ShareKind
import com.braretix.coachsante.ui.share.ShareStudioScreen
import com.braretix.coachsante.ui.share.attendanceArg
import com.braretix.coachsante.ui.share.shareRoute
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** R4 and A7: the share studio composes each kind of story from the demo data, renders it at 1080×1920 and hands it on. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShareStudioTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The {kind} and {arg} segments of a share route, decoded as the navigation host does. */
    private fun segments(route: String) = route.removePrefix("share/").split('/', limit = 2).let { (k, a) -> ShareKind.valueOf(k) to Uri.decode(a) }

    @Test fun eachKindBecomesAStoryImage() {
        val c = AppContainer(app)
        runBlocking { c.setDemoMode(true) }
        val today = LogicalDay.today()
        val session = runBlocking { c.space.strength.history() }.firstOrNull()?.id
        val workout = c.health.state.value.days.flatMap { it.workouts }.firstOrNull()?.id
        val routes = listOfNotNull(
            shareRoute(ShareKind.HOME, today),
            shareRoute(ShareKind.ACTIVITY, today),
            shareRoute(ShareKind.ATTENDANCE, attendanceArg(today.minusDays(27), today)),
            shareRoute(ShareKind.BIOLOGY),
            shareRoute(ShareKind.REPORT, "WEEK"),
            session?.let { shareRoute(ShareKind.SESSION, it) },
            workout?.let { shareRoute(ShareKind.WORKOUT, it) },
        )
        Screen.resetCompose()
        val a = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        var shown by mutableStateOf(segments(routes.first()))
        a.setContent { key(shown) { ShareStudioScreen(c, shown.first, shown.second) {} } }
        val screen = Screen(a)
        val story = File(app.filesDir, "exports/story.png")
        val seen = mutableSetOf<Int>()
        for (route in routes) {
            shown = segments(route)
            screen.idle()
            repeat(3) { runBlocking { kotlinx.coroutines.delay(100) }; screen.idle() }
            // Some contents load in the background (the report is read from the data): wait while the "…" placeholder shows.
            var tries = 0
            while ("…" in screen.allText() && tries++ < 50) { runBlocking { kotlinx.coroutines.delay(100) }; screen.idle() }
            if (shown.first == ShareKind.ATTENDANCE) assertTrue(screen.allText().toString(), screen.has("MON ASSIDUITÉ"))
            // A draw pass records the story layer, as the screen's own frames do on a device.
            val root = a.window.decorView
            root.draw(android.graphics.Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)))
            story.delete()
            screen.click("Autre…")
            repeat(3) { screen.idle() }
            val bmp = BitmapFactory.decodeFile(story.path)
            assertEquals(route, 1080, bmp.width)
            assertEquals(route, 1920, bmp.height)
            seen += bmp.getPixel(540, 960)
            val sent = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, sent.action)
            assertEquals("image/png", sent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.type)
        }
        // The stories differ: their content is drawn, not a blank frame.
        assertTrue(seen.size > 1)
    }
}
