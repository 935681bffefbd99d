/*
 * Loads the lose and win clips into one SoundPool when constructed and plays them on demand. Each
 * play is skipped unless the sound setting in SharedHelper is on.
 */
package com.ixnenor.minesweeper.utils

import android.media.AudioAttributes
import android.media.SoundPool
import com.ixnenor.minesweeper.MyApplication
import com.ixnenor.minesweeper.R

class Sound {

    private val soundPool: SoundPool
    private val lose: Int
    private val win: Int

    init {
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        soundPool = SoundPool.Builder()
            .setAudioAttributes(audioAttributes)
            .build()
        // load returns a sample ID at once and decodes in the background, so a play issued before
        // decoding finishes may be silent.
        lose = soundPool.load(MyApplication.getInstance().applicationContext, R.raw.lose, 1)
        win = soundPool.load(MyApplication.getInstance().applicationContext, R.raw.win, 1)
    }

    fun lose() {
        if (SharedHelper.sound()) soundPool.play(lose, 1F, 1F, 1, 0, 1F)
    }

    fun win() {
        if (SharedHelper.sound()) soundPool.play(win, 1F, 1F, 1, 0, 1F)
    }

}
