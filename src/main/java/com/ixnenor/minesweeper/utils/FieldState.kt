/*
 * Enumerates the states one field can show, such as closed, open or flagged.
 */
package com.ixnenor.minesweeper.utils

enum class FieldState {
    CLOSE,
    OPEN,
    FLAG,
    WRONG_FLAG,
    EXPLOSION,
    HOVER
}
