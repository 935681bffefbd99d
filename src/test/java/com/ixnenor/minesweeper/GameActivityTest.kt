/*
 * Each test launches the real game screen through the GameScreen helpers and drives it with
 * synthetic touches on the field view. It then checks the view model's arrays, the on-screen
 * texts, and the dialogs, toasts, sounds and vibrations the screen produces. Most tests first tap
 * 4,4 so that the field is built, or call plant to lay mines at known cells; where the random
 * layout is kept, mine() finds the first mine. closeGames runs after every test so the timers of
 * launched screens stop.
 */
package com.ixnenor.minesweeper

import android.content.DialogInterface
import android.os.VibrationEffect
import android.view.Gravity
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.games.AchievementsClient
import com.google.android.gms.games.Games
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.ixnenor.minesweeper.activity.GameActivity
import com.ixnenor.minesweeper.utils.FieldState
import com.ixnenor.minesweeper.utils.GameState
import com.ixnenor.minesweeper.utils.GameType
import com.ixnenor.minesweeper.utils.SharedHelper
import com.yandex.mobile.ads.banner.BannerAdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** One test a job of the game screen (shared/JOBS.md 5-19). */
@RunWith(RobolectricTestRunner::class)
class GameActivityTest {

    @After
    fun closeScreens() = closeGames()

    /**
     * mine() throws if no cell holds 9, so the field must already be built by an earlier tap. The
     * idle lets the loss dialog be shown before it is taken as the newest dialog.
     */
    private fun GameActivity.explode(): AlertDialog {
        val (i, j) = mine()
        tap(i, j)
        idle()
        return latestDialog() as AlertDialog
    }

    /**
     * which is a DialogInterface button constant; the idle lets the click's posted work run before
     * the caller checks state.
     */
    private fun AlertDialog.click(which: Int) {
        getButton(which).performClick()
        idle()
    }

    @Test
    fun newGameFollowsStoredSettings() {
        // NORMAL gives a 16 by 16 field with 40 mines, and both counters are zero-padded to four
        // digits.
        SharedHelper.saveGameType(GameType.NORMAL)
        val game = launchGame().get()
        assertEquals(16, game.model.getFieldArray().size)
        assertEquals(16, game.model.getFieldArray()[0].size)
        assertEquals("0040", game.text(R.id.mines))
        assertEquals("0000", game.text(R.id.time))
    }

    @Test
    fun firstTapBuildsTheFieldAndOpensTheTappedCell() {
        val game = launchGame().get()
        game.tap(4, 4)
        assertEquals(GameState.NORMAL, game.model.gameState)
        // With nothing stored the field holds 10 mines, and the tapped cell is never one of them.
        assertEquals(10, game.cells().count { (i, j) -> game.model.getFieldArray()[i][j] == 9 })
        assertNotEquals(9, game.model.getFieldArray()[4][4])
        assertEquals(FieldState.OPEN, game.state(4, 4))
    }

    @Test
    fun tappingAMineExplodesAndAsks() {
        val game = launchGame().get()
        game.tap(4, 4)
        val dialog = game.explode()
        assertEquals(GameState.PRE_LOSE, game.model.gameState)
        assertEquals(FieldState.EXPLOSION, game.state(game.mine().first, game.mine().second))
        assertEquals(game.getString(R.string.lose), game.text(R.id.face))
        assertTrue(dialog.isShowing)
    }

    @Test
    fun soundAndVibrationOnlyWhileSwitchedOn() {
        val game = launchGame().get()
        game.tap(4, 4)
        // Sound and vibration are off by default, so the first tap vibrates nothing; turning them
        // on mid-game takes effect on the next tap.
        assertFalse(vibrator().isVibrating)
        SharedHelper.saveSound(true)
        SharedHelper.saveVibration(true)
        // The first closed safe cell in row order, since the tap on 4,4 may already have flooded
        // some cells open.
        val (i, j) = game.cells().first { (i, j) -> game.state(i, j) == FieldState.CLOSE && game.model.getFieldArray()[i][j] != 9 }
        game.tap(i, j)
        assertEquals(VibrationEffect.EFFECT_CLICK, vibrator().effectId)
        assertFalse(game.played(R.raw.lose))
        game.explode()
        // A loss vibrates for 500 ms and plays the lose sound, which the safe tap before did not.
        assertEquals(500L, vibrator().milliseconds)
        assertTrue(game.played(R.raw.lose))
    }

    @Test
    fun flagModeTogglesFlagsThatBlockOpening() {
        val game = launchGame().get()
        val flag = game.findViewById<Button>(R.id.flag)
        // The counter still starts from the 10 mines of the settings rather than from the single
        // planted mine, so one flag shows 0009.
        game.plant(0 to 0)
        // The button reads bomb while taps open cells and flag after a click switches taps to
        // marking.
        assertEquals(game.getString(R.string.bomb), flag.text)
        flag.performClick()
        assertEquals(game.getString(R.string.flag), flag.text)
        game.tap(0, 0)
        assertEquals(FieldState.FLAG, game.state(0, 0))
        assertEquals("0009", game.text(R.id.mines))
        // In opening mode a tap on a flag leaves it flagged; only a tap in flag mode removes it
        // and restores the count to 0010.
        flag.performClick()
        game.tap(0, 0)
        assertEquals(FieldState.FLAG, game.state(0, 0))
        flag.performClick()
        game.tap(0, 0)
        assertEquals(FieldState.CLOSE, game.state(0, 0))
        assertEquals("0010", game.text(R.id.mines))
    }

    @Test
    fun chordMarksThenOpensTheNeighbours() {
        val game = launchGame().get()
        // With one mine at 0,0, cell 1,1 opens as a 1. Pressing it in flag mode marks its closed
        // neighbours HOVER and shows the wow face, and releasing without enough flags puts them
        // back. Once 0,0 is flagged, tapping 1,1 opens the other neighbours.
        game.plant(0 to 0)
        game.tap(1, 1)
        game.flagMode()
        game.press(1, 1)
        assertEquals(FieldState.HOVER, game.state(0, 0))
        assertEquals(FieldState.HOVER, game.state(2, 2))
        assertEquals(game.getString(R.string.wow), game.text(R.id.face))
        game.release(1, 1)
        assertEquals(FieldState.CLOSE, game.state(2, 2))
        assertEquals(game.getString(R.string.normal), game.text(R.id.face))
        game.tap(0, 0)
        game.tap(1, 1)
        assertEquals(FieldState.OPEN, game.state(0, 1))
        assertEquals(FieldState.OPEN, game.state(2, 2))
    }

    @Test
    fun clearingTheFieldWinsAndReportsTheTime() {
        SharedHelper.saveSound(true)
        val game = launchGame().get()
        game.tap(4, 4)
        // The state check runs at each step, so cells already opened by an earlier flood are
        // skipped.
        for ((i, j) in game.cells()) if (game.model.getFieldArray()[i][j] != 9 && game.state(i, j) == FieldState.CLOSE) game.tap(i, j)
        val (i, j) = game.mine()
        // A win flags every mine, zeroes the counter, shows the win face and plays the win sound.
        assertEquals(GameState.WIN, game.model.gameState)
        assertEquals(FieldState.FLAG, game.state(i, j))
        assertEquals("0000", game.text(R.id.mines))
        assertEquals(game.getString(R.string.win), game.text(R.id.face))
        assertTrue(game.played(R.raw.win))
        // After the win, taps in flag mode no longer change any cell.
        game.flagMode()
        game.tap(i, j)
        assertEquals(FieldState.FLAG, game.state(i, j))
        // The whole game takes well under a second, so the easy board's entry in the leaderboards
        // intent holds a score of 0 and the under-2-seconds achievement is listed.
        val account = GoogleSignIn.getLastSignedInAccount(app)!!
        val boards = Games.getLeaderboardsClient(app, account).allLeaderboardsIntent.result
        assertTrue(boards.getLongArrayExtra(game.getString(R.string.leaderboard_easy_level))!!.contains(0L))
        val unlocked = Games.getAchievementsClient(app, account).achievementsIntent.result.getStringArrayListExtra(Games.EXTRA_IDS)!!
        assertTrue(unlocked.contains(game.getString(R.string.achievement_easy_level_less_than_2_seconds)))
    }

    @Test
    fun showMinesRevealsThemAndLocksTheField() {
        val game = launchGame().get()
        // Mines lie at 0,0 and 8,8, and the safe cell 4,4 is flagged. explode hits 0,0, the first
        // mine in row order, so the positive button then shows 8,8 as OPEN, marks 4,4 WRONG_FLAG,
        // and the counter reads 0010 again.
        game.plant(0 to 0, 8 to 8)
        game.flagMode()
        game.tap(4, 4)
        game.flagMode()
        game.explode().click(DialogInterface.BUTTON_POSITIVE)
        assertEquals(GameState.LOSE, game.model.gameState)
        assertEquals(FieldState.OPEN, game.state(8, 8))
        assertEquals(FieldState.WRONG_FLAG, game.state(4, 4))
        assertEquals("0010", game.text(R.id.mines))
        // After the loss the field ignores taps.
        game.tap(1, 1)
        assertEquals(FieldState.CLOSE, game.state(1, 1))
    }

    @Test
    fun continueAfterTheAdTurnsTheExplosionIntoAFlag() {
        val game = launchGame().get()
        game.tap(4, 4)
        val (i, j) = game.mine()
        // The negative button continues the game and must be enabled. Continuing turns the
        // exploded cell into a flag, returns to NORMAL and leaves a rewarded ad loaded.
        val continueButton = game.explode().getButton(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(continueButton.isEnabled)
        continueButton.performClick()
        idle()
        assertEquals(GameState.NORMAL, game.model.gameState)
        assertEquals(FieldState.FLAG, game.state(i, j))
        assertNotNull(game.mRewardedAd)

        // With no ad loaded, asking to show one toasts add_not_ready and shows a new dialog. After
        // idling, an ad is loaded again.
        game.mRewardedAd = null
        val first = latestDialog()
        game.showYandexRewardedAd()
        assertEquals(game.getString(R.string.add_not_ready), ShadowToast.getTextOfLatestToast())
        assertNotEquals(first, latestDialog())
        assertTrue(latestDialog()!!.isShowing)
        idle()
        assertNotNull(game.mRewardedAd)
    }

    @Test
    fun faceRestartsAtOnceOutsidePlayAndAsksDuringIt() {
        val game = launchGame().get()
        val face = game.findViewById<Button>(R.id.face)
        game.tap(4, 4)
        game.flagMode()
        // During play the face asks before restarting. The negative answer keeps the game; the
        // positive one resets to PREPARE, leaves flag mode and closes every cell.
        face.performClick()
        val ask = latestDialog() as AlertDialog
        ask.click(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(GameState.NORMAL, game.model.gameState)
        face.performClick()
        (latestDialog() as AlertDialog).click(DialogInterface.BUTTON_POSITIVE)
        assertEquals(GameState.PREPARE, game.model.gameState)
        assertFalse(game.model.isFlag)
        assertEquals(game.getString(R.string.bomb), game.text(R.id.flag))
        assertTrue(game.cells().all { (i, j) -> game.state(i, j) == FieldState.CLOSE })

        game.tap(4, 4)
        // After a decided loss the face restarts without asking, so the newest dialog is still the
        // earlier one.
        game.explode().click(DialogInterface.BUTTON_POSITIVE)
        val asked = latestDialog()
        face.performClick()
        assertEquals(asked, latestDialog())
        assertEquals(GameState.PREPARE, game.model.gameState)
        game.tap(4, 4)
        assertEquals(GameState.NORMAL, game.model.gameState)
    }

    @Test
    fun timerTicksEachSecondOfPlay() {
        val game = launchGame().get()
        // 1300 ms is more than one tick. Before the first tap the time stays at 0000, and after it
        // the time has moved.
        Thread.sleep(1300)
        idle()
        assertEquals("0000", game.text(R.id.time))
        game.tap(4, 4)
        Thread.sleep(1300)
        idle()
        assertNotEquals("0000", game.text(R.id.time))
    }

    @Test
    fun secondBackWithinTwoSecondsCloses() {
        val game = launchGame().get()
        // The first back press only toasts once_again and pauses the model; a second press
        // finishes the screen.
        game.onBackPressedDispatcher.onBackPressed()
        assertEquals(game.getString(R.string.once_again), ShadowToast.getTextOfLatestToast())
        assertTrue(game.model.pause)
        assertFalse(game.isFinishing)
        game.onBackPressedDispatcher.onBackPressed()
        assertTrue(game.isFinishing)
    }

    @Test
    fun resumeRestoresTheUndecidedLoss() {
        val controller = launchGame()
        val game = controller.get()
        game.tap(4, 4)
        val dialog = game.explode()
        // Pausing dismisses the loss dialog and pauses the model. Resuming shows a fresh dialog
        // for the same undecided loss and keeps the lose face.
        controller.pause()
        assertFalse(dialog.isShowing)
        assertTrue(game.model.pause)
        controller.resume()
        assertFalse(game.model.pause)
        assertNotEquals(dialog, latestDialog())
        assertTrue(latestDialog()!!.isShowing)
        assertEquals(game.getString(R.string.lose), game.text(R.id.face))
    }

    @Test
    fun bannerLoads() {
        // The check is that the banner has been laid out with a height above 0.
        val banner = launchGame().get().findViewById<BannerAdView>(R.id.ad_view)
        assertTrue(banner.height > 0)
    }

    @Test
    fun signInEnablesAchievementsWithPopupsOnTop() {
        // Only created, so the achievements button can be seen disabled before start and resume
        // complete the sign-in.
        val controller = Robolectric.buildActivity(GameActivity::class.java).create()
        val game = controller.get()
        val achieves = game.findViewById<Button>(R.id.achieves)
        assertFalse(achieves.isEnabled)
        controller.start().resume().visible()
        idle()
        assertTrue(achieves.isEnabled)
        // Pop-ups are placed at the top centre over the game layout.
        val games = Games.getGamesClient(game, game.model.signIn.value!!)
        assertEquals(Gravity.TOP or Gravity.CENTER_HORIZONTAL, games.popupGravity)
        assertEquals(game.findViewById(R.id.game_layout), games.popupView)
        achieves.performClick()
        // The achievements sheet opens fully expanded, and its card starts the achievements intent
        // for a result.
        val sheet = latestDialog() as BottomSheetDialog
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.behavior.state)
        sheet.findViewById<View>(R.id.achievements_card)!!.performClick()
        idle()
        assertEquals(AchievementsClient.ACTION, shadowOf(game).nextStartedActivityForResult.intent.action)
    }
}
