// Stand-in for Google's consent SDK (UMP), not served: a consent update succeeds at once.
package com.google.android.ump

import android.app.Activity
import android.content.Context

class FormError(val message: String)

class ConsentRequestParameters {
	class Builder {
		fun setTagForUnderAgeOfConsent(underAge: Boolean) = this
		fun build() = ConsentRequestParameters()
	}
}

class ConsentInformation {
	fun interface OnConsentInfoUpdateSuccessListener { fun onConsentInfoUpdateSuccess() }
	fun interface OnConsentInfoUpdateFailureListener { fun onConsentInfoUpdateFailure(error: FormError) }
	private var updated = false

	/**
	 * Ignores its parameters, never calls failure and succeeds at once, whereas the real UMP call
	 * fetches consent status over the network.
	 */
	fun requestConsentInfoUpdate(activity: Activity, params: ConsentRequestParameters,
		success: OnConsentInfoUpdateSuccessListener, failure: OnConsentInfoUpdateFailureListener) {
		updated = true
		success.onConsentInfoUpdateSuccess()
	}

	fun canRequestAds() = updated
}

object UserMessagingPlatform {
	private val information = ConsentInformation()
	fun getConsentInformation(context: Context) = information
}
