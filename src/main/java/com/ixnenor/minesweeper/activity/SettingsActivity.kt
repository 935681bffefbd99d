/*
 * Runs the settings screen: it loads stored preferences into two radio groups, two switches and
 * three numeric fields, and writes each user change back through SharedHelper. Picking a preset
 * difficulty locks the width, height and mines fields and fills them with fixed values. Picking
 * custom refills them from the saved custom sizes and unlocks them. Text watchers on the unlocked
 * fields rerun checkFields, which shows at most one error and saves sizes only while custom is
 * selected. The difficulty listener is installed before the stored difficulty is checked, so a
 * restore that changes the selection runs the same branch as a tap.
 */
package com.ixnenor.minesweeper.activity

import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.util.TypedValue
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.ixnenor.minesweeper.MyApplication
import com.ixnenor.minesweeper.R
import com.ixnenor.minesweeper.utils.GameType
import com.ixnenor.minesweeper.utils.SharedHelper
import com.ixnenor.minesweeper.utils.ThemeType
import com.ixnenor.minesweeper.utils.setEdgeToEdge

class SettingsActivity : AppCompatActivity() {
    /**
     * Bound once in onCreate; lateinit, so touching them earlier throws.
     */
    private lateinit var difRG: RadioGroup
    private lateinit var themeRG: RadioGroup
    private lateinit var widthLayout: TextInputLayout
    private lateinit var heightLayout: TextInputLayout
    private lateinit var minesLayout: TextInputLayout
    private lateinit var widthET: TextInputEditText
    private lateinit var heightET: TextInputEditText
    private lateinit var minesET: TextInputEditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        findViewById<ConstraintLayout>(R.id.settings_layout)!!.setEdgeToEdge()

        difRG = findViewById(R.id.difficulty_radio_group)
        themeRG = findViewById(R.id.theme_radio_group)
        widthLayout = findViewById(R.id.width_layout)
        heightLayout = findViewById(R.id.height_layout)
        minesLayout = findViewById(R.id.mines_layout)
        widthET = findViewById(R.id.width)
        heightET = findViewById(R.id.height)
        minesET = findViewById(R.id.mines)

        val sound = findViewById<SwitchMaterial>(R.id.sound)
        val vibration = findViewById<SwitchMaterial>(R.id.vibration)
        val difficultyTV = findViewById<TextView>(R.id.difficulty_level)
        val themeTV = findViewById<TextView>(R.id.theme)
        val otherTV = findViewById<TextView>(R.id.other)

        // resolveAttribute with resolveRefs true leaves the resolved colour integer in data, so
        // the section headers follow the current theme's primary colour.
        val typedValue = TypedValue()
        theme.resolveAttribute(R.attr.colorPrimary, typedValue, true)
        val color = typedValue.data
        difficultyTV.setBackgroundColor(color)
        themeTV.setBackgroundColor(color)
        otherTV.setBackgroundColor(color)

        difRG.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.easy -> {
                    SharedHelper.saveGameType(GameType.EASY)
                    // Inputs are locked before setText, so the watchers see TYPE_NULL and skip
                    // checkFields for each preset digit; the single call after the when validates
                    // instead.
                    disableInput(widthET)
                    disableInput(heightET)
                    disableInput(minesET)
                    disableTouch(widthLayout)
                    disableTouch(heightLayout)
                    disableTouch(minesLayout)
                    widthET.setText("9")
                    heightET.setText("9")
                    minesET.setText("10")
                }

                R.id.normal -> {
                    SharedHelper.saveGameType(GameType.NORMAL)
                    disableInput(widthET)
                    disableInput(heightET)
                    disableInput(minesET)
                    disableTouch(widthLayout)
                    disableTouch(heightLayout)
                    disableTouch(minesLayout)
                    widthET.setText("16")
                    heightET.setText("16")
                    minesET.setText("40")
                }

                R.id.hard_portrait -> {
                    SharedHelper.saveGameType(GameType.HARD_PORTRAIT)
                    disableInput(widthET)
                    disableInput(heightET)
                    disableInput(minesET)
                    disableTouch(widthLayout)
                    disableTouch(heightLayout)
                    disableTouch(minesLayout)
                    widthET.setText("16")
                    heightET.setText("30")
                    minesET.setText("99")
                }

                R.id.hard_landscape -> {
                    SharedHelper.saveGameType(GameType.HARD_LANDSCAPE)
                    disableInput(widthET)
                    disableInput(heightET)
                    disableInput(minesET)
                    disableTouch(widthLayout)
                    disableTouch(heightLayout)
                    disableTouch(minesLayout)
                    widthET.setText("30")
                    heightET.setText("16")
                    minesET.setText("99")
                }

                R.id.custom -> {
                    Log.d("SettingsActivity", "${SharedHelper.width()} ${SharedHelper.height()} ${SharedHelper.mines()}")
                    SharedHelper.saveGameType(GameType.CUSTOM)
                    // Here the fields are filled before being unlocked, for the same reason: the
                    // watchers stay silent and only the final checkFields runs.
                    widthET.setText(SharedHelper.width().toString())
                    heightET.setText(SharedHelper.height().toString())
                    minesET.setText(SharedHelper.mines().toString())
                    enableInput(widthET)
                    enableInput(heightET)
                    enableInput(minesET)
                    enableTouch(widthLayout)
                    enableTouch(heightLayout)
                    enableTouch(minesLayout)
                }
            }
            // Runs after every branch. Preset values always pass, e.g. easy 9×9=81 gives limits
            // 81/10=8 and 81/2=40, and 10 mines fits; hard 16×30=480 gives 48..240, and 99 fits.
            // So for presets this only clears old errors.
            checkFields()
        }

        // Selects the stored difficulty, which fires the listener above when it changes the
        // selection, locking or unlocking the fields accordingly.
        when (SharedHelper.gameType()) {
            GameType.EASY -> difRG.check(R.id.easy)
            GameType.NORMAL -> difRG.check(R.id.normal)
            GameType.HARD_PORTRAIT -> difRG.check(R.id.hard_portrait)
            GameType.HARD_LANDSCAPE -> difRG.check(R.id.hard_landscape)
            GameType.CUSTOM -> difRG.check(R.id.custom)
        }

        widthET.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                // Skipped while the field is locked, so programmatic preset fills never trigger
                // validation or saving.
                if (isEnableInput(widthET)) checkFields()
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        heightET.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                if (isEnableInput(heightET)) checkFields()
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        minesET.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                if (isEnableInput(minesET)) checkFields()
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        // Checked before any click listener exists, and check() does not fire onClick, so
        // restoring the theme neither saves nor reapplies it.
        when (SharedHelper.themeType()) {
            ThemeType.DARK -> themeRG.check(R.id.dark)
            ThemeType.LIGHT -> themeRG.check(R.id.light)
            ThemeType.FOLLOW_SYSTEM -> themeRG.check(R.id.follow_system)
        }

        // A click listener rather than a checked-change listener, so only user taps save the theme
        // and apply it immediately.
        findViewById<RadioButton>(R.id.dark).setOnClickListener {
            SharedHelper.saveThemeType(ThemeType.DARK)
            MyApplication.applyTheme()
        }

        findViewById<RadioButton>(R.id.light).setOnClickListener {
            SharedHelper.saveThemeType(ThemeType.LIGHT)
            MyApplication.applyTheme()
        }

        findViewById<RadioButton>(R.id.follow_system).setOnClickListener {
            SharedHelper.saveThemeType(ThemeType.FOLLOW_SYSTEM)
            MyApplication.applyTheme()
        }

        // States are restored before the listeners are attached, so loading them does not write
        // the same values back.
        sound.isChecked = SharedHelper.sound()
        vibration.isChecked = SharedHelper.vibration()

        sound.setOnCheckedChangeListener { _, isChecked -> SharedHelper.saveSound(isChecked) }

        vibration.setOnCheckedChangeListener { _, isChecked -> SharedHelper.saveVibration(isChecked) }

        findViewById<TextView>(R.id.version).text = getString(R.string.version) + ": 1.3.4"
    }

    /**
     * Parses all three fields and reports only the first failing rule, in this order: a missing
     * width, height or mines value, then the width range, the height range, too many mines, too
     * few mines. The failing field's layout gets the error, and the other two are cleared. Empty
     * text or a number beyond Int range becomes null and counts as missing.
     */
    private fun checkFields() {
        val width = widthET.text.toString().toIntOrNull()
        val height = heightET.text.toString().toIntOrNull()
        val mines = minesET.text.toString().toIntOrNull()

        if (width == null) {
            widthLayout.error = getString(R.string.enter_width)
            heightLayout.error = null
            minesLayout.error = null
            return
        }
        if (height == null) {
            widthLayout.error = null
            heightLayout.error = getString(R.string.enter_height)
            minesLayout.error = null
            return
        }
        if (mines == null) {
            widthLayout.error = null
            heightLayout.error = null
            minesLayout.error = getString(R.string.enter_mines)
            return
        }
        // Both sides are limited to 9..100, so width*height is at most 10000 and cannot overflow.
        if (width !in 9..100) {
            widthLayout.error = getString(R.string.incorrect_width)
            heightLayout.error = null
            minesLayout.error = null
            return
        }
        if (height !in 9..100) {
            widthLayout.error = null
            heightLayout.error = getString(R.string.incorrect_height)
            minesLayout.error = null
            return
        }
        // Integer division sets the bounds. For 9×10=90 the upper limit is 45 mines and the lower
        // is 9.
        if (mines > width * height / 2) {
            widthLayout.error = null
            heightLayout.error = null
            minesLayout.error = getString(R.string.much_mines)
            return
        }
        if (mines < width * height / 10) {
            widthLayout.error = null
            heightLayout.error = null
            minesLayout.error = getString(R.string.low_mines)
            return
        }
        // Saves only in custom mode, so preset values never overwrite the stored custom sizes that
        // the custom branch reloads.
        if (difRG.checkedRadioButtonId == R.id.custom) {
            SharedHelper.saveWidth(width)
            SharedHelper.saveHeight(height)
            SharedHelper.saveMines(mines)
        }
        // Reached only when every rule passes, so all three error states are cleared together.
        widthLayout.error = null
        heightLayout.error = null
        minesLayout.error = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Applies the stored theme once more each time this activity is destroyed.
        MyApplication.applyTheme()
    }

    /**
     * TYPE_NULL also acts as the lock flag that isEnableInput reads. Clearing focus keeps a locked
     * field from still holding the cursor.
     */
    private fun disableInput(editText: TextInputEditText) {
        editText.inputType = InputType.TYPE_NULL
        editText.clearFocus()
    }

    private fun enableInput(editText: TextInputEditText) {
        // Sets the plain number class with no extra flags, so the exact equality test in
        // isEnableInput matches.
        editText.inputType = InputType.TYPE_CLASS_NUMBER
    }

    private fun isEnableInput(editText: TextInputEditText): Boolean {
        // Uses exact equality, so any input type other than TYPE_CLASS_NUMBER counts as locked.
        return editText.inputType == InputType.TYPE_CLASS_NUMBER
    }

    private fun disableTouch(textInputLayout: TextInputLayout) {
        // Disabling the layout disables its field as well, so a locked field cannot be tapped or
        // focused.
        textInputLayout.isEnabled = false
    }

    private fun enableTouch(textInputLayout: TextInputLayout) {
        textInputLayout.isEnabled = true
    }
}
