/*
 * Checks the game's rules by playing through the real screen: mine placement and neighbour counts,
 * the flood fill, chords, the mine counter and the win condition. It also covers the timer's range
 * and display and the achievements and leaderboards a win reports. Fixed layouts come from plant,
 * which overwrites the built field, and random layouts are checked against neighbour counts
 * recomputed in the test.
 */
package com.ixnenor.minesweeper

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.games.Games
import com.ixnenor.minesweeper.utils.FieldState
import com.ixnenor.minesweeper.utils.GameState
import com.ixnenor.minesweeper.utils.GameType
import com.ixnenor.minesweeper.utils.SharedHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.abs

/** The rules the game's jobs rest on, played through the game screen. */
@RunWith(RobolectricTestRunner::class)
class GameRulesTest {

    @After
    fun closeScreens() = closeGames()

    @Test
    fun minesAreCountedAroundEachCellAndNeverUnderTheFirstTap() {
        // HARD_PORTRAIT gives 30 rows of 16, so 29,15 is the bottom-right corner, a cell with only
        // three neighbours.
        SharedHelper.saveGameType(GameType.HARD_PORTRAIT)
        val game = launchGame().get()
        // field is read once, so the checks rely on startGame refilling this same array in each
        // round.
        val field = game.model.getFieldArray()
        repeat(3) {
            // Each of the three rounds restarts the game, so three random layouts are checked.
            game.model.startGame()
            game.tap(29, 15)
            assertNotEquals(9, field[29][15])
            assertEquals(99, game.cells().count { (i, j) -> field[i][j] == 9 })
            for ((i, j) in game.cells()) if (field[i][j] != 9) {
                val around = game.cells().count { (a, b) -> abs(a - i) <= 1 && abs(b - j) <= 1 && field[a][b] == 9 }
                // -1 marks an empty cell the flood has passed
                assertEquals("cell $i,$j", around, maxOf(field[i][j]!!, 0))
            }
        }
    }

    @Test
    fun floodOpensTheEmptyRegionUpToItsNumbers() {
        val game = launchGame().get()
        // A wall of mines runs down column 4. Tapping 4,0 floods columns 0 to 3, where column 3
        // shows 2 at rows 0 and 8 and 3 elsewhere, which stops the flood; columns 4 to 8 stay
        // closed.
        game.plant(*Array(9) { it to 4 })
        game.tap(4, 0)
        for ((i, j) in game.cells()) {
            assertEquals("cell $i,$j", if (j < 4) FieldState.OPEN else FieldState.CLOSE, game.state(i, j))
        }
    }

    @Test
    fun chordWithAWrongFlagExplodesTheHiddenMine() {
        val game = launchGame().get()
        // A flag on the safe 0,1 satisfies the 1 on 1,1, so the chord opens 0,0 and explodes.
        game.plant(0 to 0)
        game.tap(1, 1)
        game.flagMode()
        game.tap(0, 1)
        game.tap(1, 1)
        assertEquals(FieldState.EXPLOSION, game.state(0, 0))
        assertEquals(GameState.PRE_LOSE, game.model.gameState)
    }

    @Test
    fun counterGoesBelowZeroAndFlagsOnSafeCellsHoldOffTheWin() {
        val game = launchGame().get()
        // Ten mines come from the settings, so eleven flags (row 8 plus 7,0 and 7,1) show -001.
        // After unflagging all but 8,0, opening 4,4 floods the rest, but the game is only won once
        // that flag is removed and 8,0 opened; the win then flags the mine at 0,0.
        game.plant(0 to 0)
        game.flagMode()
        for (j in 0..8) game.tap(8, j)
        game.tap(7, 0)
        game.tap(7, 1)
        assertEquals("-001", game.text(R.id.mines))
        for (j in 1..8) game.tap(8, j)
        game.tap(7, 0)
        game.tap(7, 1)
        game.flagMode()
        game.tap(4, 4)
        assertEquals(FieldState.FLAG, game.state(8, 0))
        assertEquals(GameState.NORMAL, game.model.gameState)
        game.flagMode()
        game.tap(8, 0)
        game.flagMode()
        game.tap(8, 0)
        assertEquals(GameState.WIN, game.model.gameState)
        assertEquals(FieldState.FLAG, game.state(0, 0))
    }

    @Test
    fun timerCountsOnlyUnpausedPlayUpTo9999AndShowsFourDigits() {
        val game = launchGame().get()
        val time = game.model.time
        game.tap(4, 4)
        // While paused, no second is added even after more than a second.
        game.model.pause = true
        Thread.sleep(1200)
        idle()
        assertEquals(0, time.value)
        game.model.pause = false
        // Setting the time directly reaches the upper bound, where the timer no longer counts.
        time.value = 9999
        Thread.sleep(1200)
        idle()
        assertEquals(9999, time.value)
        time.value = 7
        assertEquals("0007", game.text(R.id.time))
        // A value past four digits leaves the shown text at its last value.
        time.value = 10000
        assertEquals("0007", game.text(R.id.time))
    }

    /**
     * Wins a one-mine game in one move: with the mine at 0,0, tapping 8,8 floods every other cell.
     * The time set beforehand is the winning time. Returns the ids listed by the achievements
     * intent and by the leaderboards intent.
     */
    private fun quickWin(type: GameType, seconds: Int): Pair<List<String>, List<String>> {
        SharedHelper.saveGameType(type)
        val game = launchGame().get()
        game.plant(0 to 0)
        game.model.time.value = seconds
        game.tap(8, 8)
        assertEquals(GameState.WIN, game.model.gameState)
        val account = GoogleSignIn.getLastSignedInAccount(app)!!
        val unlocked = Games.getAchievementsClient(app, account).achievementsIntent.result
        val boards = Games.getLeaderboardsClient(app, account).allLeaderboardsIntent.result
        return unlocked.getStringArrayListExtra(Games.EXTRA_IDS)!! to boards.getStringArrayListExtra(Games.EXTRA_IDS)!!
    }

    @Test
    fun achievementsFollowTheTimeThresholdsOfEachLevel() {
        // The 20-second achievement unlocks at exactly 20 seconds, while the 10-second one does
        // not.
        val (normal, _) = quickWin(GameType.NORMAL, 20)
        assertTrue(normal.contains(app.getString(R.string.achievement_normal_level_less_than_40_seconds)))
        assertTrue(normal.contains(app.getString(R.string.achievement_normal_level_less_than_20_seconds)))
        assertFalse(normal.contains(app.getString(R.string.achievement_normal_level_less_than_10_seconds)))
        // 71 seconds earns the 140 threshold but not 70. The lists build up across wins, so they
        // also hold the normal ones.
        val (hard, boards) = quickWin(GameType.HARD_LANDSCAPE, 71)
        assertTrue(hard.contains(app.getString(R.string.achievement_hard_level_less_than_140_seconds)))
        assertFalse(hard.contains(app.getString(R.string.achievement_hard_level_less_than_70_seconds)))
        assertTrue(boards.contains(app.getString(R.string.leaderboard_hard_level)))
        // A custom 9 by 9 game with 10 mines, won in 0 seconds, adds no achievement and no
        // leaderboard, so both lists stay as they were after the hard win.
        SharedHelper.saveWidth(9)
        SharedHelper.saveHeight(9)
        SharedHelper.saveMines(10)
        assertEquals(hard to boards, quickWin(GameType.CUSTOM, 0))
    }
}
