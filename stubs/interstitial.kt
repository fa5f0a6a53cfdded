// Stand-in for Mobile Ads interstitials: a non-blank unit loads; show() just dismisses.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.*

abstract class InterstitialAdLoadCallback {
	abstract fun onAdLoaded(ad: InterstitialAd)
	abstract fun onAdFailedToLoad(error: LoadAdError)
}

class InterstitialAd {
	var fullScreenContentCallback: FullScreenContentCallback? = null
	/**
	 * Shows nothing and fires dismissal at once, whereas the real show() displays the ad.
	 */
	fun show(activity: Activity) = fullScreenContentCallback?.onAdDismissedFullScreenContent()

	companion object {
		fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) =
			if (adUnitId.isBlank()) callback.onAdFailedToLoad(LoadAdError()) else callback.onAdLoaded(InterstitialAd())
	}
}
