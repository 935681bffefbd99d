/*
 * Drives the settings screen: it clicks the level and theme buttons and the sound and vibration
 * switches, types into the width, height and mines fields, and reads the results back from
 * SharedHelper and the views. The screen is set up lazily on the first use of settings. inputs and
 * layouts keep the same width, height, mines order that fill, fields and errors rely on.
 */
package com.ixnenor.minesweeper

import android.text.InputType
import android.widget.RadioButton
import androidx.appcompat.app.AppCompatDelegate
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.ixnenor.minesweeper.activity.SettingsActivity
import com.ixnenor.minesweeper.utils.GameType
import com.ixnenor.minesweeper.utils.SharedHelper
import com.ixnenor.minesweeper.utils.ThemeType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The settings screen's jobs (shared/JOBS.md 2-5) and the custom size check. */
@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val controller = Robolectric.buildActivity(SettingsActivity::class.java)
    private val settings by lazy { controller.setup().get() }
    private val inputs = listOf(R.id.width, R.id.height, R.id.mines)
    private val layouts = listOf(R.id.width_layout, R.id.height_layout, R.id.mines_layout)

    private fun fields() = inputs.map { settings.findViewById<TextInputEditText>(it).text.toString() }

    private fun errors() = layouts.map { settings.findViewById<TextInputLayout>(it).error?.toString() }

    private fun click(id: Int) = settings.findViewById<RadioButton>(id).performClick()

    /**
     * Each setText is checked and, if valid, saved at once with no submit step, so tests read
     * errors and SharedHelper right after fill.
     */
    private fun fill(vararg values: String) = inputs.zip(values).forEach { (id, value) ->
        settings.findViewById<TextInputEditText>(id).setText(value)
    }

    @Test
    fun presetsFillAndLockTheFieldsAndCustomUnlocksThem() {
        // With nothing stored, the screen opens on 9, 9, 10.
        assertEquals(listOf("9", "9", "10"), fields())
        for ((id, type, values) in listOf(
            Triple(R.id.normal, GameType.NORMAL, listOf("16", "16", "40")),
            Triple(R.id.hard_portrait, GameType.HARD_PORTRAIT, listOf("16", "30", "99")),
            Triple(R.id.hard_landscape, GameType.HARD_LANDSCAPE, listOf("30", "16", "99")),
            Triple(R.id.easy, GameType.EASY, listOf("9", "9", "10")),
        )) {
            // Every preset saves its type, fills its numbers and locks the inputs: the layout is
            // disabled and the input type is TYPE_NULL.
            click(id)
            assertEquals(type, SharedHelper.gameType())
            assertEquals(values, fields())
            assertFalse(settings.findViewById<TextInputLayout>(R.id.width_layout).isEnabled)
            assertEquals(InputType.TYPE_NULL, settings.findViewById<TextInputEditText>(R.id.mines).inputType)
        }
        click(R.id.custom)
        assertEquals(GameType.CUSTOM, SharedHelper.gameType())
        // With no custom size saved, custom shows 50, 50, 500 and unlocks the inputs.
        assertEquals(listOf("50", "50", "500"), fields())
        assertTrue(settings.findViewById<TextInputLayout>(R.id.width_layout).isEnabled)
    }

    @Test
    fun validCustomSizeIsSaved() {
        click(R.id.custom)
        fill("20", "30", "100")
        assertEquals(listOf(null, null, null), errors())
        assertEquals(listOf(20, 30, 100), listOf(SharedHelper.width(), SharedHelper.height(), SharedHelper.mines()))
    }

    @Test
    fun checkShowsOnlyTheFirstFailureInOrder() {
        click(R.id.custom)
        val s = { id: Int -> settings.getString(id) }
        // Only the first failure shows, checked as width, height, then mines, with an empty field
        // checked before any range. Width and height must be 9 to 100, and on 9 by 9 the mines
        // must be 8 to 40. The "x" height is never reached because the empty width fails first,
        // and a mines value too large for an Int counts as not entered.
        for ((values, expected) in listOf(
            listOf("", "x", "") to listOf(s(R.string.enter_width), null, null),
            listOf("9", "", "10") to listOf(null, s(R.string.enter_height), null),
            listOf("9", "9", "99999999999") to listOf(null, null, s(R.string.enter_mines)),
            listOf("8", "101", "10") to listOf(s(R.string.incorrect_width), null, null),
            listOf("101", "9", "10") to listOf(s(R.string.incorrect_width), null, null),
            listOf("9", "8", "10") to listOf(null, s(R.string.incorrect_height), null),
            listOf("9", "101", "10") to listOf(null, s(R.string.incorrect_height), null),
            listOf("9", "9", "41") to listOf(null, null, s(R.string.much_mines)),
            listOf("9", "9", "7") to listOf(null, null, s(R.string.low_mines)),
            listOf("9", "9", "8") to listOf(null, null, null),
            listOf("9", "9", "40") to listOf(null, null, null),
        )) {
            fill(*values.toTypedArray())
            assertEquals(values.toString(), expected, errors())
        }
        // Only entries that pass are saved, so the last valid one, 9, 9, 40, remains.
        assertEquals(listOf(9, 9, 40), listOf(SharedHelper.width(), SharedHelper.height(), SharedHelper.mines()))
        // A valid 9, 9, 10 survives a switch to a preset and back, so custom shows the saved size
        // rather than the preset's numbers.
        fill("9", "9", "10")
        click(R.id.normal)
        click(R.id.custom)
        assertEquals(listOf("9", "9", "10"), fields())
    }

    @Test
    fun themeIsSavedAndAppliedAtOnceAndOnClose() {
        // Theme buttons apply the night mode at once. Closing the screen applies whatever theme is
        // stored at that moment, here FOLLOW_SYSTEM saved directly without a click.
        click(R.id.dark)
        assertEquals(ThemeType.DARK, SharedHelper.themeType())
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        click(R.id.light)
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        SharedHelper.saveThemeType(ThemeType.FOLLOW_SYSTEM)
        controller.pause().stop().destroy()
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun switchesAreSavedAndTheVersionShown() {
        // Both switches start off, so one click turns each on and saves it.
        settings.findViewById<SwitchMaterial>(R.id.sound).performClick()
        settings.findViewById<SwitchMaterial>(R.id.vibration).performClick()
        assertTrue(SharedHelper.sound())
        assertTrue(SharedHelper.vibration())
        assertEquals("Version: 1.3.4", settings.findViewById<android.widget.TextView>(R.id.version).text.toString())
    }
}
