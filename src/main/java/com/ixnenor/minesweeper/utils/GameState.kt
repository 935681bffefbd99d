/*
 * Enumerates game phases, from preparation through play to a win or a loss.
 */
package com.ixnenor.minesweeper.utils

enum class GameState {
    WIN,
    PRE_LOSE,
    LOSE,
    NORMAL,
    PREPARE
}
