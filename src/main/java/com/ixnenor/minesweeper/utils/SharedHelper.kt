/*
 * Persists game settings and a few counters in one private SharedPreferences file, with a save and
 * a read method per key. Each save goes through the core-ktx edit block, which applies
 * asynchronously by default. Each reader supplies its own default when the key is absent.
 */
package com.ixnenor.minesweeper.utils

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

/**
 * Single instance. init must run before any accessor, or the lateinit field throws
 * UninitializedPropertyAccessException.
 */
object SharedHelper {

    private lateinit var sharedPreferences: SharedPreferences

    fun init(context: Context) {
        // Only this one named file is used, so calling init again rebinds to the same stored data.
        sharedPreferences = context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE)
    }

    fun saveWidth(width: Int) {
        sharedPreferences.edit {
            putInt(WIDTH, width)
        }
    }

    /**
     * Width, height and mines default to 50, 50 and 500 until saved, and the values are stored
     * without any range check.
     */
    fun width() = sharedPreferences.getInt(WIDTH, 50)

    fun saveHeight(height: Int) {
        sharedPreferences.edit {
            putInt(HEIGHT, height)
        }
    }

    fun height() = sharedPreferences.getInt(HEIGHT, 50)

    fun saveMines(mines: Int) {
        sharedPreferences.edit {
            putInt(MINES, mines)
        }
    }

    fun mines() = sharedPreferences.getInt(MINES, 500)

    fun saveGameType(gameType: GameType) {
        sharedPreferences.edit {
            putString(GAME_TYPE, gameType.toString())
        }
    }

    /**
     * A null from getString and a name that no longer matches a GameType both end up as EASY.
     */
    fun gameType(): GameType = GameType.toGameType(sharedPreferences.getString(GAME_TYPE, "EASY") ?: "EASY")

    fun saveThemeType(themeType: ThemeType) {
        sharedPreferences.edit {
            putString(THEME_TYPE, themeType.toString())
        }
    }

    /**
     * Uses the same double fallback as gameType, landing on FOLLOW_SYSTEM.
     */
    fun themeType(): ThemeType = ThemeType.toThemeType(sharedPreferences.getString(THEME_TYPE, "FOLLOW_SYSTEM") ?: "FOLLOW_SYSTEM")

    fun saveSound(sound: Boolean) {
        sharedPreferences.edit {
            putBoolean(SOUND, sound)
        }
    }

    /**
     * Sound and vibration default to off, so Sound and Vibration stay silent until the user
     * enables them.
     */
    fun sound() = sharedPreferences.getBoolean(SOUND, false)

    fun saveVibration(vibration: Boolean) {
        sharedPreferences.edit {
            putBoolean(VIBRATION, vibration)
        }
    }

    fun vibration() = sharedPreferences.getBoolean(VIBRATION, false)

    fun saveCount() {
        sharedPreferences.edit {
            // Increments by one and caps at 100: a stored 99 becomes 100, and 100 stays 100.
            putInt(COUNT, if (count() < 100) count() + 1 else 100)
        }
    }

    fun resetCount() {
        sharedPreferences.edit {
            putInt(COUNT, 0)
        }
    }

    fun count() = sharedPreferences.getInt(COUNT, 0)

    fun saveReview() {
        sharedPreferences.edit {
            putBoolean(REVIEW, true)
        }
    }

    /**
     * Defaults to false; saveReview only ever sets it to true, and nothing here clears it.
     */
    fun review() = sharedPreferences.getBoolean(REVIEW, false)

    /**
     * The file name and keys are the persisted contract, so renaming any of them orphans values
     * saved earlier.
     */
    private const val SHARED_NAME = "minesweeper_shared_preferences"
    private const val WIDTH = "WIDTH"
    private const val HEIGHT = "HEIGHT"
    private const val MINES = "MINES"
    private const val GAME_TYPE = "GAME_TYPE"
    private const val THEME_TYPE = "THEME_TYPE"
    private const val SOUND = "SOUND"
    private const val VIBRATION = "VIBRATION"
    private const val COUNT = "COUNT"
    private const val REVIEW = "REVIEW"

}
