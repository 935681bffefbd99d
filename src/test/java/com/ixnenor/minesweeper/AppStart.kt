/*
 * Launches the game screen and then the settings screen through a launcher intent on the
 * Robolectric main looper. Each one gets a second of looper time, then its whole window is drawn
 * into a bitmap, written as a PNG under target, and the file's absolute path is printed. Native
 * graphics mode makes the drawing produce real pixels.
 */
package com.ixnenor.minesweeper

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.ixnenor.minesweeper.activity.GameActivity
import com.ixnenor.minesweeper.activity.SettingsActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The app's start on its Robolectric host (not a test; the test command leaves it out): the
 * application from the manifest, then each launcher screen, saved as target/<screen>.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        for (screen in listOf(GameActivity::class.java, SettingsActivity::class.java)) {
            val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(
                MyApplication.getInstance(), screen
            )
            val activity: Activity = Robolectric.buildActivity(screen, launch).setup().get()
            // The second of looper time lets posted layout and startup work run, so the decor view
            // has a size before createBitmap, which throws on a zero width or height.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File("target/${screen.simpleName}.png")
            // PNG is lossless, so the quality of 100 has no effect; use closes the stream even if
            // compress throws.
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println(file.absolutePath)
        }
    }
}
