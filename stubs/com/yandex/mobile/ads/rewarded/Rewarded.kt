// Stand-in for the Yandex Mobile Ads rewarded ad, which is not served here: no ad network is asked
// and nothing is shown; showing an ad reports what a watched ad reports.
package com.yandex.mobile.ads.rewarded

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.AdRequestConfiguration
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData

class Reward

interface RewardedAdLoadListener {
    fun onAdLoaded(rewardedAd: RewardedAd)
    fun onAdFailedToLoad(adRequestError: AdRequestError)
}

interface RewardedAdEventListener {
    fun onAdShown()
    fun onAdFailedToShow(adError: AdError)
    fun onAdDismissed()
    fun onAdClicked()
    fun onRewarded(reward: Reward)
    fun onAdImpression(impressionData: ImpressionData?)
}

class RewardedAdLoader(context: Context) {
    private var listener: RewardedAdLoadListener? = null

    fun setAdLoadListener(listener: RewardedAdLoadListener?) {
        this.listener = listener
    }

    /** Answers on the main thread after returning: an ad for a non-blank ad unit id. */
    fun loadAd(configuration: AdRequestConfiguration) {
        Handler(Looper.getMainLooper()).post {
            if (configuration.adUnitId.isNotBlank()) listener?.onAdLoaded(RewardedAd())
            else listener?.onAdFailedToLoad(AdRequestError())
        }
    }
}

class RewardedAd {
    private var listener: RewardedAdEventListener? = null

    fun setAdEventListener(listener: RewardedAdEventListener?) {
        this.listener = listener
    }

    /** The ad is watched to its end: shown, counted, rewarded, then closed. */
    fun show(activity: Activity) {
        listener?.run {
            onAdShown()
            onAdImpression(null)
            onRewarded(Reward())
            onAdDismissed()
        }
    }
}
