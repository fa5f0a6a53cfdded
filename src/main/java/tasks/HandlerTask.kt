/*
 * Hides the rate-us popup on the current MainActivity and does nothing when none is set.
 */
package tasks

import android.view.View
import com.weldazo.sharpacremotecontrol.*

class HandlerTask : Runnable {
	override fun run() {
		MainActivity.currentActivity?.findViewById<View>(R.id.rate_us_popup_screen)?.visibility = View.GONE
	}
}
