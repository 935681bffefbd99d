/*
 * Hosts one minesweeper game screen and wires the GameField view, the GameViewModel and the ads
 * base class together. Taps on the field go to the view model, which reports win, loss, redraws
 * and press feedback back through a GameViewModelInterface object that updates the face button and
 * the field. LiveData from the model drives the mine and time counters and enables the
 * games-services sheet once sign-in arrives. A loss shows a dialog that can continue the game
 * through a rewarded ad or reveal the mines. onPause dismisses dialogs, so onResume rebuilds the
 * face, touch lock and any pending lose dialog from the model's game state.
 */
package com.ixnenor.minesweeper.activity

import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.games.Games
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.ixnenor.minesweeper.R
import com.ixnenor.minesweeper.custom_view.GameField
import com.ixnenor.minesweeper.custom_view.GameFieldInterface
import com.ixnenor.minesweeper.utils.GameState
import com.ixnenor.minesweeper.utils.setEdgeToEdge
import com.ixnenor.minesweeper.view_model.GameViewModel
import com.ixnenor.minesweeper.view_model.GameViewModelInterface
import com.otaliastudios.zoom.ZoomLayout

class GameActivity : AdsActivity() {

    /**
     * The model is fetched lazily through ViewModelProvider, so the same instance and its game
     * state survive configuration changes that recreate this activity.
     */
    private val model: GameViewModel by lazy { ViewModelProvider(this)[GameViewModel::class.java] }
    private val tag = "GameActivity"
    private lateinit var gameField: GameField
    private lateinit var flag: AppCompatButton
    private lateinit var face: AppCompatButton
    /**
     * Holds the current lose dialog so continueGame, onPause and onDestroy can dismiss it.
     */
    private var dialog: AlertDialog? = null
    private var bottomDialog: BottomSheetDialog? = null

    /**
     * Both launchers are registered as field initializers because registerForActivityResult must
     * be called before the activity reaches STARTED.
     */
    private val leaderboardsResultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        if (result.resultCode == RESULT_OK) {
            Log.d(tag, "leaderboardsResultLauncher success")
        }
    }

    /**
     * Time in milliseconds of the last back press that showed the toast; it starts at 0, so the
     * first press always shows the toast.
     */
    private var current = 0L

    private val achievementsResultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        if (result.resultCode == RESULT_OK) {
            Log.d(tag, "achievementsResultLauncher success")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_game)

        val zoomLayout = findViewById<ZoomLayout>(R.id.zoom_layout)
        initYandexAds(findViewById(R.id.ad_view))
        initYandexRewardedAd()
        val root = findViewById<ConstraintLayout>(R.id.game_layout)
        root.setEdgeToEdge()

        // A second back press within two seconds closes the game
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // The game is paused on every back press, including the one that only shows the
                // toast.
                model.pause = true
                val time = System.currentTimeMillis() - current
                // Example: a press at t and another at t+1500 ms closes the game; a second press
                // at t+2500 ms shows the toast again and restarts the window.
                if (time > 2000) {
                    current = System.currentTimeMillis()
                    Toast.makeText(this@GameActivity, R.string.once_again, Toast.LENGTH_SHORT)
                        .show()
                } else {
                    finish()
                }
            }
        })

        gameField = findViewById(R.id.game_field)
        // The field view draws from the model's arrays, so a plain invalidate is enough to show
        // model changes.
        gameField.setArrays(model.getFieldArray(), model.getFieldStateArray())
        gameField.setZoomLayout(zoomLayout)
        gameField.setInterface(object : GameFieldInterface {
            override fun click(i: Int, j: Int) {
                model.gameFieldClick(i, j)
            }

            override fun touch(i: Int, j: Int) {
                model.gameFieldTouch(i, j)
            }

            override fun cancelTouch() {
                model.gameFieldCancelTouch()
            }
        })

        flag = findViewById(R.id.flag)
        setFlag()
        flag.setOnClickListener {
            // Toggles whether a tap places a flag or opens a cell, then refreshes the button
            // label.
            model.isFlag = !model.isFlag
            setFlag()
        }

        face = findViewById(R.id.face)
        face.setOnClickListener {
            // After a win or loss a new game starts at once; while a game is still in progress the
            // restart needs confirmation.
            if (model.gameState != GameState.NORMAL) {
                model.startGame()
                setFlag()
                gameField.setCanTouch(true)
                gameField.invalidate()
                face.setText(R.string.normal)
            } else {
                AlertDialog.Builder(this)
                    .setTitle(R.string.start_new_game)
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        model.startGame()
                        setFlag()
                        gameField.setCanTouch(true)
                        gameField.invalidate()
                        face.setText(R.string.normal)
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .setCancelable(false)
                    .create()
                    .show()
            }
        }

        // Callback the model uses to push results back to the UI; it is replaced each time
        // onCreate runs, so it targets the current views.
        model.gameViewModelInterface = object : GameViewModelInterface {
            override fun win() {
                gameField.setCanTouch(false)
                face.setText(R.string.win)
            }

            override fun lose() {
                face.setText(R.string.lose)
                // The lose dialog offers either continuing through a rewarded ad or revealing the
                // mines.
                loseDialog()
            }

            override fun update() {
                gameField.invalidate()
            }

            override fun touch() {
                face.setText(R.string.wow)
                gameField.invalidate()
            }

            override fun cancelTouch() {
                face.setText(R.string.normal)
                gameField.invalidate()
            }
        }

        val mines = findViewById<TextView>(R.id.mines)
        // Both counters go through setText, which zero-pads to four digits.
        model.getMines().observe(this) { setText(mines, it) }

        val time = findViewById<TextView>(R.id.time)
        model.time.observe(this) { setText(time, it) }

        mines.setAutoSizeTextTypeUniformWithConfiguration(
            8, 32, 1, TypedValue.COMPLEX_UNIT_DIP
        )
        time.setAutoSizeTextTypeUniformWithConfiguration(
            8, 32, 1, TypedValue.COMPLEX_UNIT_DIP
        )

        bottomDialog = BottomSheetDialog(this)
        val achieves = findViewById<AppCompatButton>(R.id.achieves)
        achieves.setOnClickListener { bottomDialog() }
        // The sheet button stays disabled until the model publishes a non-null sign-in account.
        achieves.isEnabled = false
        model.signIn.observe(this) {
            if (it != null) {
                val gamesClient =
                    Games.getGamesClient(this, model.signIn.value!!)
                // Games popups are anchored to the root layout at the top centre of the screen.
                gamesClient.setGravityForPopups(Gravity.TOP or Gravity.CENTER_HORIZONTAL)
                gamesClient.setViewForPopups(root)
                achieves.isEnabled = true
            }
        }
    }

    private fun setFlag() {
        if (model.isFlag)
            flag.setText(R.string.flag)
        else
            flag.setText(R.string.bomb)
    }

    private fun setText(textView: TextView, int: Int) {
        // Values of 10000 or more would need a fifth digit, so they are skipped and the previous
        // text stays; e.g. 37 is shown as 0037.
        if (int < 10000) runOnUiThread { textView.text = String.format("%04d", int) }
    }

    private fun loseDialog() {
        dialog = AlertDialog.Builder(this)
            .setTitle(R.string.lose_title)
            .setIcon(R.drawable.explosion)
            .setNegativeButton(R.string.continue_game) { _, _ ->
                showYandexRewardedAd()
            }
            .setPositiveButton(R.string.show_mines) { _, _ ->
                gameField.setCanTouch(false)
                // Touch is locked first so the revealed field can't be played further.
                model.lose()
            }
            .setCancelable(false)
            .create()
        dialog?.show()

        val negativeButton = dialog?.getButton(DialogInterface.BUTTON_NEGATIVE)
        // The continue button starts enabled only when a rewarded ad is already loaded; the
        // observer below keeps it in step with later ad loads.
        negativeButton?.isEnabled = mRewardedAd != null
        val observer = Observer<Boolean> {
            negativeButton?.isEnabled = it
        }
        // The dialog serves as the lifecycle owner, and the observer is removed on cancel or
        // dismiss so old dialogs stop touching their buttons.
        dialog?.let { adLiveData.observe(it, observer) }
        dialog?.setOnCancelListener { adLiveData.removeObserver(observer) }
        dialog?.setOnDismissListener { adLiveData.removeObserver(observer) }
    }

    /**
     * Base-class hook: the lose dialog is closed before the model resumes play.
     */
    override fun continueGame() {
        super.continueGame()
        dialog?.dismiss()
        model.continueGame()
    }

    /**
     * Base-class hook that shows the lose dialog again so the player can still choose.
     */
    override fun loseGame() {
        super.loseGame()
        loseDialog()
    }

    private fun bottomDialog() {
        val view = layoutInflater.inflate(R.layout.bottom_sheet, null)
        val achievements = view.findViewById<CardView>(R.id.achievements_card)
        val leaderboards = view.findViewById<CardView>(R.id.leaderboards_card)
        achievements.setOnClickListener { showAchievementsRequested() }
        leaderboards.setOnClickListener { showLeaderboardsRequested() }

        // The sheet opens fully expanded rather than peeking.
        bottomDialog?.behavior?.state = BottomSheetBehavior.STATE_EXPANDED
        bottomDialog?.setContentView(view)
        bottomDialog?.show()
    }

    private fun showLeaderboardsRequested() {
        // With no leaderboards client the chain is skipped and the tap does nothing.
        val allLeaderboardsIntent = model.mLeaderboardsClient?.allLeaderboardsIntent
        allLeaderboardsIntent?.addOnSuccessListener {
            Log.d(tag, "showLeaderboardsRequested success")
            // On success the returned intent is started through the launcher; on failure the user
            // only sees a toast.
            leaderboardsResultLauncher.launch(it)
        }?.addOnFailureListener {
            Log.d(tag, "showLeaderboardsRequested failure")
            Toast.makeText(this, R.string.leaderboards_exception, Toast.LENGTH_SHORT).show()
        }
    }

    private fun showAchievementsRequested() {
        // Same flow as leaderboards, using the achievements client and launcher.
        val achievementsIntent = model.mAchievementsClient?.achievementsIntent
        achievementsIntent?.addOnSuccessListener {
            Log.d(tag, "showAchievementsRequested success")
            achievementsResultLauncher.launch(it)
        }?.addOnFailureListener {
            Log.d(tag, "showAchievementsRequested failure")
            Toast.makeText(this, R.string.achievements_exception, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onPause() {
        super.onPause()
        model.pause = true
        // Dialogs are dismissed here so they don't outlive the visible screen; onResume shows the
        // lose dialog again if needed.
        dialog?.dismiss()
        bottomDialog?.dismiss()
    }

    override fun onResume() {
        super.onResume()
        model.pause = false
        // Rebuilds UI state from the model: PRE_LOSE means the player has not yet chosen between
        // continuing and showing the mines, so the dialog returns.
        when (model.gameState) {
            GameState.WIN -> {
                gameField.setCanTouch(false)
                face.setText(R.string.win)
            }
            GameState.PRE_LOSE -> {
                face.setText(R.string.lose)
                loseDialog()
            }
            GameState.LOSE -> {
                face.setText(R.string.lose)
                gameField.setCanTouch(false)
            }
            else -> face.setText(R.string.normal)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismissing on destroy keeps a dialog from staying attached to a finished activity's
        // window.
        dialog?.dismiss()
    }
}
