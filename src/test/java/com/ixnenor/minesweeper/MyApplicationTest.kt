/*
 * Checks the application start and SharedHelper: the launch counter and its cap, the stored theme
 * applied as AppCompat's night mode, and the fallbacks for unknown stored names.
 */
package com.ixnenor.minesweeper

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import com.ixnenor.minesweeper.utils.GameType
import com.ixnenor.minesweeper.utils.SharedHelper
import com.ixnenor.minesweeper.utils.ThemeType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** App start (shared/JOBS.md 1) and what SharedHelper gives back. */
@RunWith(RobolectricTestRunner::class)
class MyApplicationTest {

    @Test
    fun startCountsTheLaunchAndAppliesTheStoredTheme() {
        // The application has already been created once for this test, so the count is 1, and
        // calling onCreate again records a second launch.
        assertEquals(1, SharedHelper.count())
        SharedHelper.saveThemeType(ThemeType.DARK)
        (app as MyApplication).onCreate()
        assertEquals(2, SharedHelper.count())
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun launchCountStopsAt100() {
        repeat(120) { SharedHelper.saveCount() }
        assertEquals(100, SharedHelper.count())
    }

    @Test
    fun unknownStoredNamesFallBack() {
        // Names that match no enum value make the getters fall back to EASY and FOLLOW_SYSTEM.
        app.getSharedPreferences("minesweeper_shared_preferences", Context.MODE_PRIVATE).edit()
            .putString("GAME_TYPE", "HUGE").putString("THEME_TYPE", "PINK").commit()
        assertEquals(GameType.EASY, SharedHelper.gameType())
        assertEquals(ThemeType.FOLLOW_SYSTEM, SharedHelper.themeType())
    }
}
