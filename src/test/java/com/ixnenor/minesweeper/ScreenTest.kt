/*
 * Draws the game field into bitmaps with native graphics and checks the pixel colours of each cell
 * state. It also checks the field's size against the zoom layout and its maximum zoom, and feeds
 * fixed system-bar insets to both screens' root layouts. Pixel checks sample single points or
 * whole cells shrunk by 3 px on each side, which keeps grid lines out; near allows each colour
 * channel a difference of 2.
 */
package com.ixnenor.minesweeper

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.ixnenor.minesweeper.activity.SettingsActivity
import com.ixnenor.minesweeper.custom_view.GameField
import com.ixnenor.minesweeper.utils.FieldState
import com.ixnenor.minesweeper.utils.GameType
import com.ixnenor.minesweeper.utils.SharedHelper
import com.otaliastudios.zoom.ZoomLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import kotlin.math.abs
import kotlin.math.max

/** Field drawing, zoom and edge to edge (shared/JOBS.md 20-22), on real pixels. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenTest {

    @After
    fun closeScreens() = closeGames()

    @Test
    fun fieldDrawsEachCellState() {
        val game = launchGame().get()
        // Two mines make 0,1 a 2 and 1,3 a 1 and leave 1,4 empty; the states below are then set by
        // hand, with no taps.
        game.plant(0 to 0, 0 to 2)
        val states = game.model.getFieldStateArray()
        states[0][0] = FieldState.EXPLOSION
        states[0][1] = FieldState.OPEN
        states[1][3] = FieldState.OPEN
        states[1][4] = FieldState.OPEN
        states[0][2] = FieldState.FLAG
        states[2][2] = FieldState.WRONG_FLAG
        val field = game.findViewById<GameField>(R.id.game_field)
        val bitmap = Bitmap.createBitmap(field.width, field.height, Bitmap.Config.ARGB_8888)
        field.draw(Canvas(bitmap))
        // The default field is 9 cells wide, so a cell is a ninth of the width.
        val cell = field.width / 9f
        fun at(i: Float, j: Float) = bitmap.getPixel((j * cell).toInt(), (i * cell).toInt())
        fun pixels(i: Int, j: Int) = ((i * cell).toInt() + 3 until ((i + 1) * cell).toInt() - 3).flatMap { y ->
            ((j * cell).toInt() + 3 until ((j + 1) * cell).toInt() - 3).map { x -> bitmap.getPixel(x, y) }
        }
        fun color(id: Int) = ContextCompat.getColor(game, id)
        // Compares the blue, green and red bytes (shifts 0, 8 and 16) and ignores alpha.
        fun near(a: Int, b: Int) = (0..16 step 8).all { abs((a shr it and 255) - (b shr it and 255)) <= 2 }

        // y 0 at the middle of cell 0,1 lies on the top edge, where the grid line colour is
        // expected.
        assertTrue(near(color(R.color.line), at(0f, 1.5f)))
        assertNotEquals(color(R.color.back), at(1.5f, 4f))
        // The corner of the exploded cell is pure red.
        assertEquals(Color.RED, at(0.1f, 0.1f))
        assertTrue(color(R.color.color2) in pixels(0, 1))
        assertTrue(pixels(1, 4).all { it == color(R.color.back) })
        // The closed cell 5,5 is filled with this colour; a flagged cell must draw something else
        // on it and must also differ from a wrong flag.
        assertTrue(near(Color.rgb(0x7e, 0x97, 0xb8), at(5.5f, 5.5f)))
        val flag = pixels(0, 2)
        assertFalse(flag.all { it == Color.rgb(0x7e, 0x97, 0xb8) })
        assertNotEquals(flag, pixels(2, 2))
    }

    @Test
    fun fieldFollowsTheZoomLayoutWidthAndSetsMaxZoom() {
        SharedHelper.saveGameType(GameType.HARD_PORTRAIT)
        val game = launchGame().get()
        val zoom = game.findViewById<ZoomLayout>(R.id.zoom_layout)
        val field = game.findViewById<GameField>(R.id.game_field)
        // The field fills the zoom layout's width and keeps square cells, so a 16-column, 30-row
        // field is 30/16 times as tall as it is wide.
        assertEquals(zoom.width, field.width)
        assertEquals(zoom.width * 30 / 16, field.height)
        // Taller than the view: about 9 cells span the height at full zoom.
        assertEquals(max(zoom.getMinZoom(), 30 / (9f * zoom.height / zoom.width)), zoom.getMaxZoom(), 0.01f)
    }

    @Test
    fun rootLayoutsKeepClearOfTheSystemBars() {
        for ((activity, root) in listOf(
            launchGame().get() to R.id.game_layout,
            Robolectric.setupActivity(SettingsActivity::class.java) to R.id.settings_layout,
        )) {
            val view = activity.findViewById<View>(root)
            // Four different values, so a swapped side would show in the padding each root must
            // take.
            val bars = WindowInsetsCompat.Builder().setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 24, 2, 48)).build()
            ViewCompat.dispatchApplyWindowInsets(view, bars)
            assertEquals(listOf(1, 24, 2, 48), listOf(view.paddingLeft, view.paddingTop, view.paddingRight, view.paddingBottom))
        }
    }
}
