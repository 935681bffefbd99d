/*
 * Reads the activity's current window width in pixels and converts it to dp.
 */
package com.ixnenor.minesweeper.utils

import android.app.Activity
import android.content.res.Resources
import androidx.window.layout.WindowMetricsCalculator

class DeviceUtil {

    companion object {

        fun getWidthDp(activity: Activity) = px2dip((getWidth(activity).toFloat()))

        fun getWidth(activity: Activity) = WindowMetricsCalculator.getOrCreate().computeCurrentWindowMetrics(activity).bounds.width()

        /**
         * Adding 0.5 then truncating rounds to nearest: 1080 px at density 2.75 is 392.7, giving
         * 393.
         */
        private fun px2dip(pxValue: Float): Int = (pxValue / Resources.getSystem().displayMetrics.density + 0.5f).toInt()

    }

}
