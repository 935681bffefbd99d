/*
 * Enumerates theme choices; toThemeType parses a stored name and returns FOLLOW_SYSTEM for any
 * unrecognized value.
 */
package com.ixnenor.minesweeper.utils

enum class ThemeType {
    LIGHT,
    DARK,
    FOLLOW_SYSTEM;

    companion object {

        fun toThemeType(enumString: String): ThemeType = try {
            valueOf(enumString)
        } catch (exp: Exception) {
            FOLLOW_SYSTEM
        }

    }
}
