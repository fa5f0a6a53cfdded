/*
 * Logs a failed consent-information update as a warning under the "Consent" tag.
 */
package callbacks

import android.util.Log
import com.google.android.ump.*

class ConsentFailure : ConsentInformation.OnConsentInfoUpdateFailureListener {
	override fun onConsentInfoUpdateFailure(error: FormError) {
		Log.w("Consent", error.message)
	}
}
