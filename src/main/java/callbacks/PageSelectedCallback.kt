/*
 * Records the page the user settles on in the shared ScreenState.index.
 */
package callbacks

import androidx.viewpager2.widget.ViewPager2
import app.ScreenState

class PageSelectedCallback : ViewPager2.OnPageChangeCallback() {
	override fun onPageSelected(position: Int) {
		ScreenState.index = position
	}
}
