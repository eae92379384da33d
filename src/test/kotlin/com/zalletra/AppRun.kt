/*
 * Launches the app under Robolectric against the ServerRule server and waits until the home has
 * requested the logo. It then prints every visible text on the screen and saves a PNG of it.
 * Native graphics mode is set so that drawing the view produces real pixels.
 */
package com.zalletra

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start (not a test: run it with `mvn test -Dtest=AppRun`): the stand-in server with its data,
 * the app launched as Android launches it, and what its screen then shows, printed and saved as target/home.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRun {
    @get:Rule
    val server = ServerRule()

    @Test
    fun run() {
        val home = launchApp()
        waitFor("logo") { "/logo.png" in server.paths() }
        Thread.sleep(300)
        waitFor("idle") { true }
        val root = home.window.decorView
        // Collects texts depth-first in child order. A view that is not VISIBLE hides its whole
        // subtree, and blank texts are dropped.
        fun texts(view: View): List<String> = when {
            view.visibility != View.VISIBLE -> emptyList()
            view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
        println("Screen: ${home.javaClass.name}")
        texts(root).forEach { println("  $it") }
        // The bitmap takes the decor view's laid-out size; a width or height of zero makes
        // createBitmap throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // Saved in the directory named by the buildDir system property; if that is unset, the file
        // lands in the working directory.
        val png = File(System.getProperty("buildDir"), "home.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved ${png.absolutePath}")
    }
}
