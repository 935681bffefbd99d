/*
 * Enumerates board presets; toGameType parses a stored name and falls back to EASY on any unknown
 * value.
 */
package com.ixnenor.minesweeper.utils

enum class GameType {
    EASY,
    NORMAL,
    HARD_PORTRAIT,
    HARD_LANDSCAPE,
    CUSTOM;

    companion object {

        fun toGameType(enumString: String): GameType = try {
            valueOf(enumString)
        } catch (e: Exception) {
            EASY
        }

    }

}
