/*
 * Takes a screenshot of MainActivity. It runs under Robolectric with native graphics so that
 * drawing produces real pixels. It builds the activity, lets queued main-thread work finish, draws
 * the window's decor view into a bitmap, and writes it as a PNG.
 */
package io.github.melmerex.kagaz

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** The start: opens MainActivity as the app's host would and saves its screen to target/screen.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test
    fun start() {
        val view = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        // Runs posted work such as pending scrolls before capture, so the picture shows the
        // settled screen.
        ShadowLooper.idleMainLooper()
        // createBitmap throws if the decor view has zero width or height.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screen.png").absoluteFile
        // The quality argument has no effect for PNG, which is lossless; use closes the stream
        // even if compress fails.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println(file)
    }
}
