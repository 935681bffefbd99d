package com.ixnenor.minesweeper.view_model

/**
 * How GameViewModel tells the screen what changed: win and lose end a game, update redraws the
 * field, touch and cancelTouch show and clear the pressed state of an open cell.
 */
interface GameViewModelInterface {
    fun win()
    fun lose()
    fun update()
    fun touch()
    fun cancelTouch()
}
