package com.braretix.coachsante.testing

import android.app.Activity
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
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext

/** Reads and drives the Compose screens of an activity through their semantics, without ui-test. */
class Screen(private val activity: Activity) {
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

    private fun roots(): List<ViewRootForTest> {
        val roots = mutableListOf<ViewRootForTest>()
        fun walk(v: View) {
            if (v is ViewRootForTest) roots += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return roots
    }

    fun nodes(): List<SemanticsNode> = roots().flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

    private fun texts(n: SemanticsNode): List<String> =
        (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            (n.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList()) +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)

    fun allText(): List<String> = nodes().flatMap(::texts)

    fun has(text: String) = allText().any { it.contains(text) }

    fun click(text: String) {
        val node = nodes().firstOrNull { n -> texts(n).any { it.contains(text) } && n.config.getOrNull(SemanticsActions.OnClick) != null }
            ?: error("no clickable '$text' in ${allText()}")
        check(node.config[SemanticsActions.OnClick].action!!()) { "click on '$text' refused" }
        idle()
    }

    fun type(label: String, value: String) {
        val node = nodes().first { n -> n.config.getOrNull(SemanticsActions.SetText) != null && texts(n).any { it.contains(label) } }
        check(node.config[SemanticsActions.SetText].action!!(AnnotatedString(value)))
        idle()
    }

    companion object {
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
