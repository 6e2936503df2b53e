/*
 * Drives MainActivity for a person watching the console. Each turn of its loop pairs 100 ms of
 * simulated main-looper time with 100 ms of real sleep, so delayed tasks and network replies move
 * forward together. The visible text is collected level by level over the semantics tree. It is
 * printed only when it differs from the last print, and one PNG is saved at the end.
 */
package biz.tortanix.tmstrack

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as a user runs it, with Robolectric as its Android host; not a test (surefire's
 * default includes skip it). mvn -q test -Dtest=Launcher [-Dkey=<access key>] [-Dseconds=<run time>]
 * It types the key into the login field and presses the login button, keeps the main looper in step
 * with real time, prints the screen's texts whenever they change and saves a PNG of the screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        // Without -Dkey the app is left as it starts, which is the login screen unless a key was
        // already saved.
        val key = System.getProperty("key")
        if (key != null) {
            // The first node that accepts text is the key field. The wait of up to 10 s lets the
            // activity finish composing before anything is typed.
            compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(hasSetTextAction()).performTextInput(key)
            // The button is found by its label string, so the lookup follows the app's resources
            // and locale.
            compose.onNodeWithText(compose.activity.getString(R.string.login_button)).performClick()
        }
        var shown = ""
        // The run time is in seconds and defaults to 15. For example, -Dseconds=60 puts the end 60
        // 000 ms from now, and a value that is not a number throws here.
        val end = System.currentTimeMillis() + System.getProperty("seconds", "15").toLong() * 1000
        while (System.currentTimeMillis() < end) {
            // idleFor runs the main-looper tasks due within the next 100 ms, such as polling
            // ticks, while the real sleep gives OkHttp's threads time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
            // generateSequence yields each generation of children until one comes back empty, and
            // flatten joins those generations into a single breadth-first list of nodes.
            val texts = compose.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
                generateSequence(listOf(root)) { nodes -> nodes.flatMap { it.children }.ifEmpty { null } }.flatten()
            }.flatMap { node ->
                node.config.getOrNull(SemanticsProperties.Text).orEmpty() +
                    listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText))
            }.joinToString("\n")
            // Printing only on a change keeps the output to one block for each screen state.
            if (texts != shown) {
                shown = texts
                println("--- screen ---\n$texts")
            }
        }
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative to the working directory, so the absolute path is printed to show
        // where the file went.
        val file = File("target/screen.png").absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen saved: $file")
    }
}
