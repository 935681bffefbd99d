/*
 * Receives the cell callbacks that GameField raises from touch events.
 */
package com.ixnenor.minesweeper.custom_view

interface GameFieldInterface {
    fun click(i: Int, j: Int)
    fun touch(i: Int, j: Int)
    fun cancelTouch()
}
