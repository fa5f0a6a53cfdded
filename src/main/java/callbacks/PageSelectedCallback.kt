package callbacks

import androidx.viewpager2.widget.ViewPager2
import app.ScreenState
import com.weldazo.sharpacremotecontrol.MainActivity

class PageSelectedCallback(activity: MainActivity) : ViewPager2.OnPageChangeCallback() {
	override fun onPageSelected(position: Int) {
		ScreenState.index = position
	}
}
