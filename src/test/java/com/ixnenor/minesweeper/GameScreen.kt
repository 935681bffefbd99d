/*
 * Helpers shared by the game tests. They launch game screens and keep them for closeGames, reach
 * the screen's view model, and turn cell coordinates into touches on the field view. Row i and
 * column j map to y and x at the centre of a square cell whose side is the field width divided by
 * the column count. plant and played work on model state directly: plant overwrites the arrays,
 * and played reads private fields by reflection.
 */
package com.ixnenor.minesweeper

import android.app.Dialog
import android.content.Context
import android.media.SoundPool
import android.os.Looper
import android.os.VibratorManager
import android.view.MotionEvent
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.ixnenor.minesweeper.activity.GameActivity
import com.ixnenor.minesweeper.custom_view.GameField
import com.ixnenor.minesweeper.utils.FieldState
import com.ixnenor.minesweeper.utils.Sound
import com.ixnenor.minesweeper.view_model.GameViewModel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVibrator
import java.time.Duration
import kotlin.math.abs

/** Test helpers that drive the real game screen as a player does. */
fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

/**
 * Every controller created by launchGame, kept until closeGames destroys it.
 */
private val games = mutableListOf<ActivityController<GameActivity>>()

fun launchGame(): ActivityController<GameActivity> =
    Robolectric.buildActivity(GameActivity::class.java).setup().also { games += it; idle() }

/** Ends the game screens a test launched, so that their view models' timers stop. */
fun closeGames() {
    games.forEach { it.destroy() }
    games.clear()
}

val app: Context get() = MyApplication.getInstance()

/**
 * ViewModelProvider returns the model scoped to this activity, the same instance the screen uses.
 */
val GameActivity.model get() = ViewModelProvider(this)[GameViewModel::class.java]

fun GameActivity.flagMode() = findViewById<Button>(R.id.flag).performClick()

fun GameActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

fun GameActivity.state(i: Int, j: Int) = model.getFieldStateArray()[i][j]

/**
 * Row-major order: row 0 left to right, then row 1, and so on.
 */
fun GameActivity.cells() = model.getFieldArray().indices.flatMap { i -> model.getFieldArray()[i].indices.map { i to it } }

fun GameActivity.mine() = cells().first { (i, j) -> model.getFieldArray()[i][j] == 9 }

fun GameActivity.press(i: Int, j: Int) = touch(MotionEvent.ACTION_DOWN, i, j)

fun GameActivity.release(i: Int, j: Int) = touch(MotionEvent.ACTION_UP, i, j)

fun GameActivity.tap(i: Int, j: Int) {
    press(i, j)
    release(i, j)
}

/**
 * Example: on a 9-column field 900 px wide, cell is 100, so 2,3 is touched at x 350, y 250. The
 * coordinates are relative to the field view because the event is dispatched to it directly.
 */
private fun GameActivity.touch(action: Int, i: Int, j: Int) {
    val field = findViewById<GameField>(R.id.game_field)
    val cell = field.width.toFloat() / model.getFieldArray()[0].size
    field.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, (j + 0.5f) * cell, (i + 0.5f) * cell, 0))
}

/** After the first tap, lays the given mines with their neighbour counts on a closed field. */
fun GameActivity.plant(vararg mines: Pair<Int, Int>) {
    // The first tap builds the field, so a later build cannot replace what is written here; the
    // cell it opened is closed again below.
    tap(0, 0)
    for ((i, j) in cells()) {
        model.getFieldStateArray()[i][j] = FieldState.CLOSE
        model.getFieldArray()[i][j] =
            if (i to j in mines) 9 else mines.count { (a, b) -> abs(a - i) <= 1 && abs(b - j) <= 1 }
    }
}

fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()

fun vibrator(): ShadowVibrator = shadowOf(app.getSystemService(VibratorManager::class.java).defaultVibrator)

fun GameActivity.played(sound: Int): Boolean {
    // Renaming the model's sound field or the player's soundPool field breaks this lookup.
    val player = GameViewModel::class.java.getDeclaredField("sound").apply { isAccessible = true }.get(model)
    val pool = Sound::class.java.getDeclaredField("soundPool").apply { isAccessible = true }.get(player)
    return shadowOf(pool as SoundPool).wasResourcePlayed(sound)
}
