/*
 * Sets up process-wide state at app start: keeps the Application in a companion field, passes it
 * to SharedHelper, calls SharedHelper.saveCount, then applies the stored theme.
 */
package com.ixnenor.minesweeper

import android.app.Application
import android.util.Log
import androidx.appcompat.app.AppCompatDelegate
import com.ixnenor.minesweeper.utils.SharedHelper
import com.ixnenor.minesweeper.utils.ThemeType

class MyApplication: Application() {

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "Application Create")
        // Set before SharedHelper.init, which receives it; getInstance throws
        // UninitializedPropertyAccessException if read before onCreate runs.
        instance = this
        SharedHelper.init(instance)

        SharedHelper.saveCount()
        applyTheme()
    }

    override fun onTerminate() {
        super.onTerminate()
        Log.d(TAG, "Application Terminate")
    }

    companion object {
        const val TAG = "MyApplication"
        private lateinit var instance: Application

        fun getInstance() = instance

        fun applyTheme() {
            // Translates the stored ThemeType into AppCompat's default night mode.
            when(SharedHelper.themeType()) {
                ThemeType.DARK -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                ThemeType.LIGHT -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                ThemeType.FOLLOW_SYSTEM -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            }
        }
    }
}
