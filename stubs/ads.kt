// Stand-in for the Google Mobile Ads SDK, not served: nothing is fetched.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
	/**
	 * Does nothing here, whereas the real initialize starts the Mobile Ads SDK.
	 */
	fun initialize(context: Context) {}
}

class AdRequest {
	class Builder {
		fun build() = AdRequest()
	}
}

class LoadAdError

open class FullScreenContentCallback {
	open fun onAdDismissedFullScreenContent() {}
}
