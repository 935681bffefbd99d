/*
 * Base activity that adds Yandex banner and rewarded ads. initYandexRewardedAd loads a rewarded
 * ad. On success it stores the ad, attaches an event listener and posts true to adLiveData. On
 * failure it retries after a second while the activity is resumed. showYandexRewardedAd shows a
 * loaded ad, or otherwise reloads and calls loseGame. A granted reward calls continueGame, and a
 * dismissed or failed ad triggers a new load. Subclasses supply continueGame and loseGame.
 */
package com.ixnenor.minesweeper.activity

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.MutableLiveData
import com.ixnenor.minesweeper.R
import com.ixnenor.minesweeper.utils.DeviceUtil
import com.yandex.mobile.ads.banner.BannerAdSize
import com.yandex.mobile.ads.banner.BannerAdView
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestConfiguration
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.rewarded.Reward
import com.yandex.mobile.ads.rewarded.RewardedAd
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener
import com.yandex.mobile.ads.rewarded.RewardedAdLoadListener
import com.yandex.mobile.ads.rewarded.RewardedAdLoader

open class AdsActivity : AppCompatActivity() {

    /**
     * Every null assignment posts false, so observers learn no ad is ready; true is posted
     * separately in onAdLoaded.
     */
    var mRewardedAd: RewardedAd? = null
    set(value) {
        field = value
        if (field == null) adLiveData.postValue(false)
    }
    private var mRewardedAdLoader: RewardedAdLoader? = null

    val adLiveData: MutableLiveData<Boolean> = MutableLiveData(false)


    /**
     * Listeners are detached before the references are dropped, so later SDK callbacks no longer
     * reach this activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        mRewardedAdLoader?.setAdLoadListener(null)
        mRewardedAdLoader = null
        mRewardedAd?.setAdEventListener(null)
        mRewardedAd = null
    }

    open fun initYandexAds(mBannerAdView: BannerAdView) {
        runOnUiThread {
            // The sticky banner is sized to the device width from DeviceUtil.getWidth.
            val adSize = BannerAdSize.stickySize(this, DeviceUtil.getWidth(this))
            // Set the ad unit ID.
            mBannerAdView.setAdUnitId(getString(R.string.yandex_banner_ad_unit_id))
            // Set the ad size.
            mBannerAdView.setAdSize(adSize)

            // Create an ad request.
            val adRequest: AdRequest = AdRequest.Builder()
                .build()
            // Start loading the ad.
            mBannerAdView.loadAd(adRequest)
        }
    }


    /**
     * Each call builds a fresh loader and replaces mRewardedAdLoader with it.
     */
    open fun initYandexRewardedAd() {
        Log.d(TAG, "initYandexRewardedAd")
        RewardedAdLoader(this).also {
            it.setAdLoadListener(object : RewardedAdLoadListener {
                override fun onAdLoaded(rewardedAd: RewardedAd) {
                    Log.d(TAG, "onAdLoaded")
                    mRewardedAd = rewardedAd
                    setAddListener()
                    adLiveData.postValue(true)

                }
                override fun onAdFailedToLoad(adRequestError: AdRequestError) {
                    Log.d(TAG, "onAdFailedToLoad")

                    // Clears the ad through the setter, so adLiveData reports false while the
                    // retry is pending.
                    mRewardedAd = null
                    //try again after delay
                    val handler = Handler(Looper.getMainLooper())
                    handler.postDelayed({
                        // If the activity is not resumed when the second passes, retrying stops
                        // until something calls initYandexRewardedAd again.
                        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                            initYandexRewardedAd()
                        }
                    }, 1000)
                }
            })
            // Kept so onDestroy can detach its listener.
            mRewardedAdLoader = it
            val adRequestConfiguration = AdRequestConfiguration.Builder(getString(R.string.yandex_reward_ad_unit_id)).build()
            it.loadAd(adRequestConfiguration)
        }
    }


    private fun setAddListener() {
        mRewardedAd?.setAdEventListener(object : RewardedAdEventListener {
            override fun onAdShown() {
                Log.d(TAG, "onAdShown")
            }
            override fun onAdFailedToShow(adError: AdError) {
                Log.d(TAG, "onAdFailedToShow")
                // The failed ad cannot be reused, so it is cleared and a new one is requested.
                mRewardedAd = null
                initYandexRewardedAd()
                // The lose dialog is already dismissed, so hand back to loseGame as when no ad
                // was ready.
                loseGame()
            }
            override fun onAdDismissed() {
                // A shown ad is spent either way; any reward was already handled in onRewarded.
                mRewardedAd = null
                initYandexRewardedAd()
                Log.d(TAG, "onAdDismissed")
            }
            override fun onAdClicked() {
                Log.d(TAG, "onAdClicked")
            }
            override fun onRewarded(reward: Reward) {
                Log.d(TAG, "onRewarded")
                // Giving the reward means letting the player continue, through the subclass hook.
                continueGame()
            }
            override fun onAdImpression(impressionData: ImpressionData?) {
                Log.d(TAG, "onAdImpression")
            }
        })
    }

    open fun showYandexRewardedAd() {
        // With no loaded ad, the player gets a toast, a reload is started, and the game counts as
        // lost.
        if (mRewardedAd != null) {
            mRewardedAd?.show(this)
        } else {
            Toast.makeText(this, R.string.add_not_ready, Toast.LENGTH_SHORT).show()
            Log.d(TAG, "The rewarded ad wasn't ready yet.")
            initYandexRewardedAd()
            loseGame()
        }
    }

    /**
     * Empty hooks that subclasses override with the actual continue and lose behaviour.
     */
    open fun continueGame() {}
    open fun loseGame() {}

    companion object {
        private const val TAG = "AdsActivity"
    }
}
