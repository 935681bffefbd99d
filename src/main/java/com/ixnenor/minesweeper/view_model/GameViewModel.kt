/*
 * Runs a Minesweeper game: it sizes a grid from the saved game type, places mines on the first
 * click, opens cells, flags and chords, and decides whether the game is won or lost. Every method
 * shares two parallel grids, both indexed [row][column] with the row bounded by y and the column
 * by x: fieldArray holds the hidden contents and fieldStateArray holds what the player sees.
 * gameState moves from PREPARE to NORMAL on the first click and to PRE_LOSE when a mine is opened,
 * then to LOSE through lose() or back to NORMAL through continueGame(); checkWin() sets WIN. A
 * once-a-second timer drives the time LiveData, and a silent Google sign-in supplies the clients
 * that post scores and achievements after a win.
 */
package com.ixnenor.minesweeper.view_model

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.games.AchievementsClient
import com.google.android.gms.games.Games
import com.google.android.gms.games.LeaderboardsClient
import com.google.android.gms.games.PlayersClient
import com.ixnenor.minesweeper.MyApplication
import com.ixnenor.minesweeper.R
import com.ixnenor.minesweeper.utils.FieldState
import com.ixnenor.minesweeper.utils.GameState
import com.ixnenor.minesweeper.utils.GameType
import com.ixnenor.minesweeper.utils.SharedHelper
import com.ixnenor.minesweeper.utils.Sound
import com.ixnenor.minesweeper.utils.Vibration
import java.util.Timer
import java.util.TimerTask

/**
 * Taps arrive through gameFieldClick, gameFieldTouch and gameFieldCancelTouch, and redraws are
 * requested through gameViewModelInterface.
 */
class GameViewModel : ViewModel() {

    /**
     * Remaining-mine counter shown to the player: the mine total minus the placed flags while
     * playing, 0 after a win, and the full total after a loss.
     */
    private val mines = MutableLiveData(0)
    /**
     * While true, the timer task skips its increment, so elapsed time stops without cancelling the
     * timer.
     */
    var pause = false
    val time = MutableLiveData(0)
    /**
     * One Timer lives for the whole view model; startGame only resets time to 0, and onCleared
     * cancels the timer.
     */
    private val timer = Timer()

    // Cell values: 9 is a mine, 0..8 the number of adjacent mines, -1 an empty cell already expanded
    private var fieldArray: Array<Array<Int?>>
    private var fieldStateArray: Array<Array<FieldState>>
    /**
     * lateinit, so it must be assigned before the first click reaches checkWin, open or a touch
     * handler, otherwise Kotlin throws on access.
     */
    lateinit var gameViewModelInterface: GameViewModelInterface
    /**
     * When true, taps on closed cells toggle a flag and taps on opened cells chord instead of
     * opening.
     */
    var isFlag = false
    var gameState = GameState.PREPARE
    var mAchievementsClient: AchievementsClient? = null
    var mLeaderboardsClient: LeaderboardsClient? = null
    private var mPlayersClient: PlayersClient? = null
    private val sound = Sound()
    val signIn = MutableLiveData<GoogleSignInAccount>()
    private var mGoogleSignInClient: GoogleSignInClient? = null
    private val tag = "GameViewModel"

    /**
     * Row length, that is the column count, of both grids.
     */
    private var x = 0
    /**
     * Number of rows of both grids.
     */
    private var y = 0
    /**
     * Number of mines the board gets; createField counts down a local copy, so this total stays
     * intact for the counter.
     */
    private var q = 0

    init {

        // Fixed presets set columns, rows and mines: HARD_PORTRAIT gives 30 rows of 16 cells with
        // 99 mines, and HARD_LANDSCAPE turns the same board into 16 rows of 30. Any other type
        // reads all three values from SharedHelper.
        when (SharedHelper.gameType()) {
            GameType.EASY -> {
                x = 9
                y = 9
                q = 10
            }
            GameType.NORMAL -> {
                x = 16
                y = 16
                q = 40
            }
            GameType.HARD_PORTRAIT -> {
                x = 16
                y = 30
                q = 99
            }
            GameType.HARD_LANDSCAPE -> {
                x = 30
                y = 16
                q = 99
            }
            else -> {
                x = SharedHelper.width()
                y = SharedHelper.height()
                q = SharedHelper.mines()
            }
        }

        // Outer arrays are rows (y) and inner arrays are columns (x), which is why every method
        // indexes [jj][ii] with jj checked against y and ii against x.
        fieldArray = Array(y) { Array<Int?>(x) { 0 } }
        fieldStateArray = Array(y) { Array<FieldState>(x) { FieldState.CLOSE } }

        // startGame only resets values in place, so it needs the arrays allocated just above.
        startGame()

        // TimerTask runs on a background thread, so the increment is posted to the main looper,
        // where LiveData.value may be set. It counts only during NORMAL play and while not paused,
        // and it stops at 9999: 9998 becomes 9999 and then stays there.
        timer.schedule(object : TimerTask() {
            override fun run() {
                Handler(Looper.getMainLooper()).post(Runnable {
                    if (gameState == GameState.NORMAL && !pause && (time.value ?: 9999) < 9999) {
                        time.value = time.value?.plus(1)
                    }
                })

            }
        }, 1000, 1000)

        // The silent sign-in completes later; until onConnected runs, the games clients stay null
        // and the score and achievement calls are skipped through their ?. calls.
        val signInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).build()
        mGoogleSignInClient = GoogleSignIn.getClient(MyApplication.getInstance(), signInOptions)
        signInSilently()

    }

    fun getMines(): MutableLiveData<Int> {
        return mines
    }

    fun getFieldArray(): Array<Array<Int?>> {
        return fieldArray
    }

    /**
     * Loops across the class still run 0 until y and 0 until x, so a replacement grid must keep at
     * least that shape.
     */
    fun setFieldArray(array: Array<Array<Int?>>) {
        fieldArray = array
    }

    fun getFieldStateArray(): Array<Array<FieldState>> {
        return fieldStateArray
    }

    fun setFieldStateArray(array: Array<Array<FieldState>>) {
        fieldStateArray = array
    }

    override fun onCleared() {
        super.onCleared()
        timer.cancel()
    }

    /**
     * Resets both grids in place rather than reallocating them, so the board size fixed in init is
     * kept; mines are only placed on the first click, which takes the state out of PREPARE.
     */
    fun startGame() {
        isFlag = false
        mines.value = q
        time.value = 0
        gameState = GameState.PREPARE

        for (i in 0 until y) {
            for (j in 0 until x) {
                fieldArray[i][j] = 0
                fieldStateArray[i][j] = FieldState.CLOSE
            }
        }
    }

    // Places the mines on the first click, keeping the clicked cell free
    private fun createField(jj: Int, ii: Int) {
        Log.d(tag, "createField")
        // This local copy counts down the mines still to place, leaving the field total untouched.
        var q = q
        gameState = GameState.NORMAL

        // Retries until enough distinct cells hold a mine: a pick that lands on the clicked cell
        // or on a cell already holding 9 does not decrement. On EASY, 10 successful picks are
        // needed among the 80 allowed cells.
        while (q > 0) {
            val iRandom = (0 until x).random()
            val jRandom = (0 until y).random()
            // Only the clicked cell itself is kept free; its neighbours can still get mines, so
            // the first opened cell may show a number instead of starting a flood.
            if(jj != jRandom || ii != iRandom) {
                if (fieldArray[jRandom][iRandom] == 0) {
                    fieldArray[jRandom][iRandom] = 9
                    q--
                }
            }
        }

        // Each non-mine cell gets the count of mines among its up to eight neighbours, and the
        // bounds checks drop any neighbour off the edge. A cell with a mine to its left and one
        // above-right ends with k = 2, and a corner cell checks only three neighbours.
        for (i in 0 until y) {
            for (j in 0 until x) {
                if (fieldArray[i][j] != 9) {
                    var k = 0
                    if (i > 0 && j > 0 && fieldArray[i - 1][j - 1] == 9) {
                        k++
                    }
                    if (j > 0 && fieldArray[i][j - 1] == 9) {
                        k++
                    }
                    if (i < y - 1 && j > 0 && fieldArray[i + 1][j - 1] == 9) {
                        k++
                    }
                    if (i > 0 && j < x - 1 && fieldArray[i - 1][j + 1] == 9) {
                        k++
                    }
                    if (j < x - 1 && fieldArray[i][j + 1] == 9) {
                        k++
                    }
                    if (i < y - 1 && j < x - 1 && fieldArray[i + 1][j + 1] == 9) {
                        k++
                    }
                    if (i > 0 && fieldArray[i - 1][j] == 9) {
                        k++
                    }
                    if (i < y - 1 && fieldArray[i + 1][j] == 9) {
                        k++
                    }
                    fieldArray[i][j] = k
                }
            }
        }

        when {
            // The clicked cell is now known to hold no mine, so it is either flooded when empty or
            // opened as a number.
            fieldArray[jj][ii] == 0 -> {
                openEmpty(jj, ii)
            }
            else ->  {
                open(jj, ii)
            }
        }
    }

    /**
     * jj is the row and ii the column. Only PREPARE is handled separately; every later click goes
     * through the flag-mode and closed-cell cases, and checkWin runs after every click, including
     * the first.
     */
    fun gameFieldClick(jj: Int, ii: Int) {
        Log.d(tag, "gameFieldClick i $jj, j $ii")
        Vibration.vibrateShort()

        if (gameState == GameState.PREPARE) {
            createField(jj, ii)
        } else {
            when {
                // In flag mode a closed cell becomes flagged, a flagged cell goes back to closed,
                // and an opened cell triggers a chord; cells in any other state fall through
                // unchanged.
                isFlag && fieldStateArray[jj][ii] == FieldState.CLOSE -> {
                    fieldStateArray[jj][ii] = FieldState.FLAG
                }
                isFlag && fieldStateArray[jj][ii] == FieldState.FLAG -> {
                    fieldStateArray[jj][ii] = FieldState.CLOSE
                }
                isFlag && fieldStateArray[jj][ii] == FieldState.OPEN -> {
                    openChord(jj, ii)
                }
                // Outside flag mode only closed cells react, so tapping a flag does not open it.
                fieldStateArray[jj][ii] == FieldState.CLOSE -> {
                    when {
                        fieldArray[jj][ii] == 0 -> {
                            openEmpty(jj, ii)
                        }
                        else ->  {
                            open(jj, ii)
                        }
                    }
                }
            }
        }
        checkWin()

    }

    /**
     * In flag mode, pressing an opened cell marks its closed neighbours as HOVER to preview what a
     * chord would open; flagged and opened neighbours are left alone.
     */
    fun gameFieldTouch(jj: Int, ii: Int) {
        Log.d(tag, "gameFieldTouch i $jj, j $ii")
        if (isFlag && fieldStateArray[jj][ii] == FieldState.OPEN) {
            if (jj > 0 && ii > 0 && fieldStateArray[jj - 1][ii - 1] == FieldState.CLOSE) {
                fieldStateArray[jj - 1][ii - 1] = FieldState.HOVER
            }
            if (ii > 0 && fieldStateArray[jj][ii - 1] == FieldState.CLOSE) {
                fieldStateArray[jj][ii - 1] = FieldState.HOVER
            }
            if (jj < y - 1 && ii > 0 && fieldStateArray[jj + 1][ii - 1] == FieldState.CLOSE) {
                fieldStateArray[jj + 1][ii - 1] = FieldState.HOVER
            }
            if (jj > 0 && ii < x - 1 && fieldStateArray[jj - 1][ii + 1] == FieldState.CLOSE) {
                fieldStateArray[jj - 1][ii + 1] = FieldState.HOVER
            }
            if (ii < x - 1 && fieldStateArray[jj][ii + 1] == FieldState.CLOSE) {
                fieldStateArray[jj][ii + 1] = FieldState.HOVER
            }
            if (jj < y - 1 && ii < x - 1 && fieldStateArray[jj + 1][ii + 1] == FieldState.CLOSE) {
                fieldStateArray[jj + 1][ii + 1] = FieldState.HOVER
            }
            if (jj > 0 && fieldStateArray[jj - 1][ii] == FieldState.CLOSE) {
                fieldStateArray[jj - 1][ii] = FieldState.HOVER
            }
            if (jj < y - 1 && fieldStateArray[jj + 1][ii] == FieldState.CLOSE) {
                fieldStateArray[jj + 1][ii] = FieldState.HOVER
            }
            gameViewModelInterface.touch()
        }
    }

    /**
     * Scans the whole grid because the preview may have been set around any cell, and turns every
     * HOVER back to CLOSE.
     */
    fun gameFieldCancelTouch() {
        for (i in 0 until y) {
            for (j in 0 until x) {
                if (fieldStateArray[i][j] == FieldState.HOVER) {
                    fieldStateArray[i][j] = FieldState.CLOSE
                }
            }
        }
        gameViewModelInterface.cancelTouch()
    }

    /**
     * A closed mine explodes and moves the game only to PRE_LOSE; a later call to lose() or
     * continueGame() decides how the game goes on. Flags and wrong flags stay as they are, and any
     * other state, including HOVER or an already opened cell, becomes OPEN.
     */
    private fun open(jj: Int, ii: Int) {
        Log.d(tag, "open i $jj, j $ii ${fieldStateArray[jj][ii].name}")
        when {
            fieldArray[jj][ii] == 9 && fieldStateArray[jj][ii] == FieldState.CLOSE -> {
                fieldStateArray[jj][ii] = FieldState.EXPLOSION
                gameState = GameState.PRE_LOSE
                gameViewModelInterface.lose()
                Vibration.vibrateLong()
                sound.lose()
            }
            fieldStateArray[jj][ii] == FieldState.FLAG || fieldStateArray[jj][ii] == FieldState.WRONG_FLAG -> {
                // flagged cells stay closed
            }
            else -> {
                fieldStateArray[jj][ii] = FieldState.OPEN
            }
        }
    }

    // Opens all neighbours when the number of adjacent flags matches the cell value
    private fun openChord(jj: Int, ii: Int) {
        Log.d(tag, "openChord i $jj, j $ii")
        // l counts flagged neighbours, using the same eight bounds checks as the other neighbour
        // scans.
        var l = 0
        if (jj > 0 && ii > 0 && fieldStateArray[jj - 1][ii - 1] == FieldState.FLAG) {
            l++
        }
        if (ii > 0 && fieldStateArray[jj][ii - 1] == FieldState.FLAG) {
            l++
        }
        if (jj < y - 1 && ii > 0 && fieldStateArray[jj + 1][ii - 1] == FieldState.FLAG) {
            l++
        }
        if (jj > 0 && ii < x - 1 && fieldStateArray[jj - 1][ii + 1] == FieldState.FLAG) {
            l++
        }
        if (ii < x - 1 && fieldStateArray[jj][ii + 1] == FieldState.FLAG) {
            l++
        }
        if (jj < y - 1 && ii < x - 1 && fieldStateArray[jj + 1][ii + 1] == FieldState.FLAG) {
            l++
        }
        if (jj > 0 && fieldStateArray[jj - 1][ii] == FieldState.FLAG) {
            l++
        }
        if (jj < y - 1 && fieldStateArray[jj + 1][ii] == FieldState.FLAG) {
            l++
        }

        // Chords only when the flag count matches the number: a 2 with exactly two flagged
        // neighbours opens its other neighbours. open skips flagged neighbours, but a flag on the
        // wrong cell lets a real mine be opened and explode. Expanded empty cells hold -1, which
        // no flag count can equal.
        if (fieldArray[jj][ii] == l) {
            if (jj > 0 && ii > 0) {
                when {
                    fieldArray[jj - 1][ii - 1] == 0 -> {
                        openEmpty(jj - 1, ii - 1)
                    }
                    else ->  {
                        open(jj - 1, ii - 1)
                    }
                }
            }
            if (ii > 0) {
                when {
                    fieldArray[jj][ii - 1] == 0 -> {
                        openEmpty(jj, ii - 1)
                    }
                    else ->  {
                        open(jj, ii - 1)
                    }
                }
            }
            if (jj < y - 1 && ii > 0) {
                when {
                    fieldArray[jj + 1][ii - 1] == 0 -> {
                        openEmpty(jj + 1, ii - 1)
                    }
                    else ->  {
                        open(jj + 1, ii - 1)
                    }
                }
            }
            if (jj > 0 && ii < x - 1) {
                when {
                    fieldArray[jj - 1][ii + 1] == 0 -> {
                        openEmpty(jj - 1, ii + 1)
                    }
                    else ->  {
                        open(jj - 1, ii + 1)
                    }
                }
            }
            if (ii < x - 1) {
                when {
                    fieldArray[jj][ii + 1] == 0 -> {
                        openEmpty(jj, ii + 1)
                    }
                    else ->  {
                        open(jj, ii + 1)
                    }
                }
            }
            if (jj < y - 1 && ii < x - 1) {
                when {
                    fieldArray[jj + 1][ii + 1] == 0 -> {
                        openEmpty(jj + 1, ii + 1)
                    }
                    else ->  {
                        open(jj + 1, ii + 1)
                    }
                }
            }
            if (jj > 0) {
                when {
                    fieldArray[jj - 1][ii] == 0 -> {
                        openEmpty(jj - 1, ii)
                    }
                    else ->  {
                        open(jj - 1, ii)
                    }
                }
            }
            if (jj < y - 1) {
                when {
                    fieldArray[jj + 1][ii] == 0 -> {
                        openEmpty(jj + 1, ii)
                    }
                    else ->  {
                        open(jj + 1, ii)
                    }
                }
            }
        }
    }

    // Flood-opens empty cells; visited empty cells are marked with -1 to stop the recursion
    private fun openEmpty(jj: Int, ii: Int) {
        // Opens the current cell, then checks each in-bounds neighbour: a 0 is set to -1 before
        // the recursive call, and anything else is just opened, so numbered cells form the border
        // of the flood. Setting -1 before recursing keeps two neighbouring empty cells from
        // calling each other endlessly, and the recursion depth grows with the size of an empty
        // region.
        Log.d(tag, "openEmpty i $jj, j $ii")
        open(jj, ii)

        if (jj > 0 && ii > 0 && fieldArray[jj - 1][ii - 1] == 0) {
            fieldArray[jj - 1][ii - 1] = -1
            openEmpty(jj - 1, ii - 1)
        } else {
            if (jj > 0 && ii > 0) open(jj - 1, ii - 1)
        }
        if (ii > 0 && fieldArray[jj][ii - 1] == 0) {
            fieldArray[jj][ii - 1] = -1
            openEmpty(jj, ii - 1)
        } else {
            if (ii > 0) open(jj, ii - 1)
        }
        if (jj < y - 1 && ii > 0 && fieldArray[jj + 1][ii - 1] == 0) {
            fieldArray[jj + 1][ii - 1] = -1
            openEmpty(jj + 1, ii - 1)
        } else {
            if (jj < y - 1 && ii > 0) open(jj + 1, ii - 1)
        }
        if (jj > 0 && ii < x - 1 && fieldArray[jj - 1][ii + 1] == 0) {
            fieldArray[jj - 1][ii + 1] = -1
            openEmpty(jj - 1, ii + 1)
        } else {
            if (jj > 0 && ii < x - 1) open(jj - 1, ii + 1)
        }
        if (ii < x - 1 && fieldArray[jj][ii + 1] == 0) {
            fieldArray[jj][ii + 1] = -1
            openEmpty(jj, ii + 1)
        } else {
            if (ii < x - 1)  open(jj, ii + 1)
        }
        if (jj < y - 1 && ii < x - 1 && fieldArray[jj + 1][ii + 1] == 0) {
            fieldArray[jj + 1][ii + 1] = -1
            openEmpty(jj + 1, ii + 1)
        } else {
            if (jj < y - 1 && ii < x - 1) open(jj + 1, ii + 1)
        }
        if (jj > 0 && fieldArray[jj - 1][ii] == 0) {
            fieldArray[jj - 1][ii] = -1
            openEmpty(jj - 1, ii)
        } else {
            if (jj > 0) open(jj - 1, ii)
        }
        if (jj < y - 1 && fieldArray[jj + 1][ii] == 0) {
            fieldArray[jj + 1][ii] = -1
            openEmpty(jj + 1, ii)
        } else {
            if (jj < y - 1) open(jj + 1, ii)
        }

    }

    /**
     * l counts non-mine cells that are not yet open, and the game is won when it reaches 0,
     * whatever the flags are. On a win all mines are shown flagged and the counter is set to 0;
     * otherwise the counter is recomputed from the flags and the view is redrawn.
     */
    private fun checkWin() {
        var l = 0
        for (i in 0 until y) {
            for (j in 0 until x) {
                if (fieldArray[i][j] != 9 && fieldStateArray[i][j] != FieldState.OPEN) l++

            }
        }
        if (l == 0) {
            for (i in 0 until y) {
                for (j in 0 until x) {
                    if (fieldArray[i][j] == 9) fieldStateArray[i][j] = FieldState.FLAG
                }
            }
            Vibration.vibrateLong()
            sound.win()
            gameViewModelInterface.win()
            // This is set after the interface call, so win() runs while gameState still holds its
            // previous value.
            gameState = GameState.WIN
            mines.value = 0

            // Both read time.value, which no longer changes because the timer only counts in
            // NORMAL.
            updateLeaderboards()
            unlockAchieve()

        } else {
            countMines()
            gameViewModelInterface.update()
        }
    }

    /**
     * Reveals every mine except the exploded one as OPEN, flagged mines included, and marks flags
     * on non-mine cells as WRONG_FLAG; the counter returns to the full mine total.
     */
    fun lose() {
        Log.d(tag, "lose")
        for (i in 0 until y) {
            for (j in 0 until x) {
                if (fieldArray[i][j] == 9 && fieldStateArray[i][j] != FieldState.EXPLOSION) {
                    fieldStateArray[i][j] = FieldState.OPEN
                } else if (fieldArray[i][j] != 9 && fieldStateArray[i][j] == FieldState.FLAG) {
                    fieldStateArray[i][j] = FieldState.WRONG_FLAG
                }
            }
        }
        gameState = GameState.LOSE
        mines.value = q
        gameViewModelInterface.update()
    }

    /**
     * Lets play go on after a mine was hit: the exploded cell is turned into a flag, so it now
     * counts toward the mine counter and open() leaves it alone.
     */
    fun continueGame() {
        Log.d(tag, "continueGame")
        gameState = GameState.NORMAL
        for (i in 0 until y) {
            for (j in 0 until x) {
                if (fieldStateArray[i][j] == FieldState.EXPLOSION) fieldStateArray[i][j] = FieldState.FLAG
            }
        }
        gameViewModelInterface.update()
    }

    /**
     * Counts only FLAG cells, so more flags than mines push the result below zero: 10 mines and 12
     * flags show -2.
     */
    private fun countMines() {
        var l = 0
        for (i in 0 until y) {
            for (j in 0 until x) {
                if (fieldStateArray[i][j] == FieldState.FLAG) {
                    l++
                }
            }
        }
        mines.value = q - l
    }

    /**
     * Tries to reuse an earlier sign-in without showing any UI; on success the games clients are
     * created, and on failure they are cleared.
     */
    private fun signInSilently() {
        mGoogleSignInClient?.silentSignIn()?.addOnCompleteListener(
            { task ->
                if (task.isSuccessful()) {
                    Log.d(tag, "signInSilently success")
                    onConnected(task.result)
                } else {
                    Log.d(tag, "signInSilently failure", task.exception)
                    Log.d(tag, "signInSilently failure" + task.exception?.message)
                    onDisconnected()
                }
            })
    }

    /**
     * Creates the achievements, leaderboards and players clients, then looks up the current player
     * only to log a name, falling back to "???" when the lookup fails. Both branches then post
     * signIn to the main looper, so observers receive the account on the main thread.
     */
    private fun onConnected(googleSignInAccount: GoogleSignInAccount) {
        Log.d(tag, "connected to Google APIs")
        mAchievementsClient = Games.getAchievementsClient(MyApplication.getInstance(), googleSignInAccount)
        mLeaderboardsClient = Games.getLeaderboardsClient(MyApplication.getInstance(), googleSignInAccount)
        mPlayersClient = Games.getPlayersClient(MyApplication.getInstance(), googleSignInAccount)
        mPlayersClient?.currentPlayer?.addOnCompleteListener(
            { task ->
                val displayName = if (task.isSuccessful) {
                    task.result.displayName!!
                } else {
                    "???"
                }
                Log.d(tag, "Hello $displayName!")
                Handler(Looper.getMainLooper()).post(Runnable {
                    signIn.value = googleSignInAccount
                })
            })
    }

    /**
     * Nulls the clients so that later unlock and submit calls are skipped by their ?. calls.
     */
    private fun onDisconnected() {
        Log.d(tag, "onDisconnected()")
        mAchievementsClient = null
        mLeaderboardsClient = null
        mPlayersClient = null
    }

    /**
     * Asks GoogleSignIn for the last account instead of checking the client fields, so the unlock
     * calls below still go through ?. in case the client is null.
     */
    private fun isSignedIn(): Boolean {
        return GoogleSignIn.getLastSignedInAccount(MyApplication.getInstance()) != null
    }

    /**
     * The thresholds are cumulative, so one win can unlock several achievements: an EASY win at 4
     * seconds unlocks the 10 and 5 second ones but not the 2 second one. A null time counts as
     * 9999 and unlocks nothing, and game types other than the presets get no achievements.
     */
    private fun unlockAchieve() {
        if (isSignedIn()) {
            when (SharedHelper.gameType()) {
                GameType.EASY -> {
                    if ((time.value ?: 9999) <= 10) {
                        mAchievementsClient?.unlock(MyApplication.getInstance().getString(R.string.achievement_easy_level_less_than_10_seconds))
                    }
                    if ((time.value ?: 9999) <= 5) {
                        mAchievementsClient?.unlock(MyApplication.getInstance().getString(R.string.achievement_easy_level_less_than_5_seconds))
                    }
                    if ((time.value ?: 9999) <= 2) {
                        mAchievementsClient?.unlock(MyApplication.getInstance().getString(R.string.achievement_easy_level_less_than_2_seconds))
                    }
                }
                GameType.NORMAL -> {
                    if ((time.value ?: 9999) <= 40) {
                        mAchievementsClient?.unlock(MyApplication.getInstance().getString(R.string.achievement_normal_level_less_than_40_seconds))
                    }
                    if ((time.value ?: 9999) <= 20) {
                        mAchievementsClient?.unlock(MyApplication.getInstance().getString(R.string.achievement_normal_level_less_than_20_seconds))
                    }
                    if ((time.value ?: 9999) <= 10) {
                        mAchievementsClient?.unlock(MyApplication.getInstance().getString(R.string.achievement_normal_level_less_than_10_seconds))
                    }
                }
                GameType.HARD_PORTRAIT, GameType.HARD_LANDSCAPE -> {
                    if ((time.value ?: 9999) <= 140) {
                        mAchievementsClient?.unlock(MyApplication.getInstance().getString(R.string.achievement_hard_level_less_than_140_seconds))
                    }
                    if ((time.value ?: 9999) <= 70) {
                        mAchievementsClient?.unlock(MyApplication.getInstance().getString(R.string.achievement_hard_level_less_than_70_seconds))
                    }
                    if ((time.value ?: 9999) <= 35) {
                        mAchievementsClient?.unlock(MyApplication.getInstance().getString(R.string.achievement_hard_level_less_than_35_seconds))
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * Submits the elapsed seconds as the score on the leaderboard for the preset: both hard
     * layouts share one leaderboard, a null time is sent as 9999, and custom sizes submit nothing.
     * Unlike unlockAchieve there is no isSignedIn check, only the ?. on the client.
     */
    private fun updateLeaderboards() {
        when (SharedHelper.gameType()) {
            GameType.EASY -> mLeaderboardsClient?.submitScore(MyApplication.getInstance().getString(R.string.leaderboard_easy_level), time.value?.toLong() ?: 9999)
            GameType.NORMAL -> mLeaderboardsClient?.submitScore(MyApplication.getInstance().getString(R.string.leaderboard_normal_level), time.value?.toLong() ?: 9999)
            GameType.HARD_LANDSCAPE, GameType.HARD_PORTRAIT -> mLeaderboardsClient?.submitScore(MyApplication.getInstance().getString(R.string.leaderboard_hard_level), time.value?.toLong() ?: 9999)
            else -> {}
        }
    }

}
