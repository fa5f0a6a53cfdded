package c2

import androidx.viewpager2.widget.ViewPager2
import app.ScreenState
import com.weldazo.sharpacremotecontrol.MainActivity

class b_2(activity: MainActivity) : ViewPager2.OnPageChangeCallback() {
	override fun onPageSelected(position: Int) {
		ScreenState.index = position
	}
}
