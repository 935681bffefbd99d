// Stand-in for the Yandex Mobile Ads banner, which is not served here: no ad network is asked; a
// loaded banner takes the requested size and shows a plain placeholder.
package com.yandex.mobile.ads.banner

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import com.yandex.mobile.ads.common.AdRequest

/** Width and height in dp. */
class BannerAdSize private constructor(val width: Int, val height: Int) {
    companion object {
        /** A banner as wide as asked, of the usual 50 dp banner height. */
        fun stickySize(context: Context, width: Int) = BannerAdSize(width, 50)
    }
}

class BannerAdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private var adUnitId = ""
    private var adSize: BannerAdSize? = null
    private var loaded: BannerAdSize? = null

    fun setAdUnitId(adUnitId: String) {
        this.adUnitId = adUnitId
    }

    fun setAdSize(adSize: BannerAdSize) {
        this.adSize = adSize
    }

    /** Loads when an ad unit id and a size are set; until then the view takes no room. */
    fun loadAd(adRequest: AdRequest) {
        if (adUnitId.isBlank()) return
        loaded = adSize ?: return
        setBackgroundColor(Color.LTGRAY)
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val density = resources.displayMetrics.density
        val size = loaded
        setMeasuredDimension(
            resolveSize(((size?.width ?: 0) * density).toInt(), widthMeasureSpec),
            resolveSize(((size?.height ?: 0) * density).toInt(), heightMeasureSpec)
        )
    }
}
