/*
 * Starts MainActivity in a fixed 360×740 dp, xhdpi window with native graphics, waits for the
 * shell, then prints every text and editable text in the semantics tree, depth first. It then
 * copies the window's pixels into a bitmap through PixelCopy and saves it as a PNG under target/.
 */
package com.elnotro.syriatelpay

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (not a test: Surefire's default includes skip this name). It starts
 * MainActivity as the launcher would, with the stand-ins of stubs/ running, waits for the splash,
 * prints the texts on screen and saves target/start-app.png:
 *
 *     mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class StartApp {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(AppHarness()).around(compose)

    @Test fun start() {
        compose.waitForShell()
        println("── on screen ──")
        // Recursive and depth first: texts print in tree order, and editable fields print in
        // brackets so they stand apart from labels.
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { println("[$it]") }
            n.children.forEach(::walk)
        }
        walk(compose.onRoot().fetchSemanticsNode())
        val window = compose.activity.window
        // Sized to the decor view, so the copy covers the whole window and not only the compose
        // content.
        val bmp = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        // -1 matches none of PixelCopy's result codes, so it still holding -1 means the callback
        // never ran.
        var result = -1
        // The callback is posted to the main looper. Under Robolectric it runs only when the
        // looper is idled, on the next line.
        PixelCopy.request(window, bmp, { result = it }, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        check(result == PixelCopy.SUCCESS) { "PixelCopy failed: $result" }
        // A relative path, resolved against the working directory of the test run.
        val png = File("target/start-app.png")
        // PNG is lossless, so the quality argument has no effect.
        png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot ${bmp.width}x${bmp.height}: ${png.absolutePath}")
    }
}
