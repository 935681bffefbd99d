/*
 * Holds one process-wide vibrator, chosen once when the companion is first used. It offers a short
 * click and a half-second buzz, each skipped unless vibration is enabled in SharedHelper.
 */
package com.ixnenor.minesweeper.utils

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import com.ixnenor.minesweeper.MyApplication

class Vibration {

    companion object {

        /**
         * From Android 12 (S) onward the vibrator comes from VibratorManager; older releases use
         * the VIBRATOR_SERVICE lookup.
         */
        private val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (MyApplication.getInstance().getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        } else {
            MyApplication.getInstance().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }

        fun vibrateShort() {
            if (SharedHelper.vibration()) {
                vibrator.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK))
            }
        }

        fun vibrateLong() {
            if (SharedHelper.vibration()) {
                vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE))
            }
        }

    }

}
