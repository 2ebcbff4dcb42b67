package com.braretix.coachsante.testing

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.braretix.coachsante.CoachSanteApp
import com.braretix.coachsante.MainActivity
import com.braretix.coachsante.stubs.keystore.FakeAndroidKeyStoreProvider
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Reads and drives the Compose screens of an activity through their semantics, without ui-test: the activity's
 * window first, then the dialogs, sheets and menus that open windows of their own.
 */
class Screen(val activity: Activity) {
    /** Runs the due main-looper work, then a few frames so that Compose recomposes. */
    fun idle(frames: Int = 3) {
        val main = shadowOf(Looper.getMainLooper())
        main.idle()
        repeat(frames) {
            main.idleFor(Duration.ofMillis(20))
            // A device measures what changed at its next draw; Robolectric never draws, so measure here.
            roots().forEach { it.measureAndLayoutForTest() }
        }
    }

    /** Runs frames until [ok]: the stores, the stand-ins and the workers answer on their own threads. */
    fun until(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out: $what; screen ${allText()}" }
            idle(); Thread.sleep(20)
        }
    }

    private fun roots(): List<ViewRootForTest> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val windows = global.getDeclaredField("mViews").apply { isAccessible = true }
            .get(global.getMethod("getInstance").invoke(null)) as List<*>
        val decor = activity.window.decorView
        val roots = mutableListOf<ViewRootForTest>()
        fun walk(v: View) {
            // A window added but not yet laid out has no semantics yet: it is left out until attached.
            if (v is ViewRootForTest && v.view.isAttachedToWindow) roots += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        (listOf(decor) + windows.filterIsInstance<View>().filter { it !== decor }).forEach(::walk)
        return roots
    }

    fun nodes(): List<SemanticsNode> = roots().flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

    private fun texts(n: SemanticsNode): List<String> =
        (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            (n.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList()) +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)

    fun allText(): List<String> = nodes().flatMap(::texts)

    fun has(text: String) = allText().any { it.contains(text) }

    /** Clicks (or long-presses) the node whose text contains [text], or is [text] when [exact]. */
    fun click(text: String, long: Boolean = false, exact: Boolean = false) {
        val action = if (long) SemanticsActions.OnLongClick else SemanticsActions.OnClick
        val node = nodes().firstOrNull { n -> texts(n).any { if (exact) it == text else it.contains(text) } && n.config.getOrNull(action) != null }
            ?: error("no clickable '$text' in ${allText()}")
        check(node.config[action].action!!()) { "click on '$text' refused" }
        idle()
    }

    fun type(label: String, value: String) {
        val node = nodes().first { n -> n.config.getOrNull(SemanticsActions.SetText) != null && texts(n).any { it.contains(label) } }
        check(node.config[SemanticsActions.SetText].action!!(AnnotatedString(value)))
        idle()
    }

    companion object {
        /**
         * Starts the app as a user does: MainActivity from the manifest's CoachSanteApp, on [route] when given, once
         * onboarding is done unless [onboardingDone] says otherwise; [extras] adds to the intent.
         */
        fun launch(route: String? = null, onboardingDone: Boolean = true, extras: Intent.() -> Unit = {}): Screen {
            FakeAndroidKeyStoreProvider.install()
            resetCompose()
            ShadowChoreographer.setPaused(true)   // frames come with the clock (idleFor), as on a display, not on each post
            val app = RuntimeEnvironment.getApplication() as CoachSanteApp
            runBlocking { app.container.settings.setOnboardingDone(onboardingDone) }
            val intent = Intent(app, MainActivity::class.java).apply { route?.let { putExtra(MainActivity.EXTRA_ROUTE, it) } }.apply(extras)
            return Screen(Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()).also { s -> repeat(5) { s.idle() } }
        }

        /**
         * Compose's process-wide AndroidUiDispatcher keeps its "frame already scheduled" flags after Robolectric
         * clears the looper between tests, and then never recomposes: clear them before a test builds its activity.
         */
        fun resetCompose() {
            val d = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
            listOf("scheduledFrameDispatch", "scheduledTrampolineDispatch").forEach {
                AndroidUiDispatcher::class.java.getDeclaredField(it).apply { isAccessible = true }.setBoolean(d, false)
            }
            d.dispatch(EmptyCoroutineContext, Runnable {})
        }
    }
}
