// Stand-in for the Yandex Mobile Ads requests and their results, which are not served here.
package com.yandex.mobile.ads.common

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdRequestConfiguration private constructor(val adUnitId: String) {
    class Builder(private val adUnitId: String) {
        fun build() = AdRequestConfiguration(adUnitId)
    }
}

class AdRequestError

class AdError

class ImpressionData
