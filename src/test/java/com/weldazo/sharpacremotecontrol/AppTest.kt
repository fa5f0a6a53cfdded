/*
 * Drives MainActivity and RemoteActivity under Robolectric. The tests cover the carousel, the
 * infrared frames and temperature limits, the saved vibrate setting, the rate prompt's timing, and
 * the ad being shown and reloaded. Helpers start the main screen, advance the main looper's clock,
 * and open a remote for the model on screen, pressing its keys by child index. hex rebuilds the
 * thirteen values from a recorded pattern. The IrEmitter shadow applies only where @Config names
 * it.
 */
package com.weldazo.sharpacremotecontrol

import android.content.Context
import android.hardware.ConsumerIrManager
import android.os.*
import android.view.*
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import app.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import java.time.Duration

// A phone's IR emitter.
@Implements(ConsumerIrManager::class)
class IrEmitter {
	companion object { val sent = ArrayList<IntArray>() }
	@Implementation fun __constructor__(context: Context) {}
	@Implementation fun hasIrEmitter() = true
	/**
	 * Only 38 kHz patterns are recorded, so a frame sent at any other frequency would be missing
	 * from the expected list.
	 */
	@Implementation fun transmit(frequency: Int, pattern: IntArray) { if (frequency == 38000) sent += pattern }
}

@RunWith(RobolectricTestRunner::class)
class AppTest {
	/**
	 * AppConfig and ScreenState are process-wide objects, so their flags and the recorded frames
	 * are cleared before each test.
	 */
	@Before fun reset() {
		AppConfig.initialized = false
		ScreenState.started.set(false)
		IrEmitter.sent.clear()
	}

	private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup()
	private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
	private fun click(main: MainActivity, id: Int) = main.findViewById<View>(id).performClick()
	private fun vibrated() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Vibrator::class.java)).isVibrating

	// Opens the remote on screen, presses its keys and gives its state line.
	private fun remote(main: MainActivity, vararg keys: Int): CharSequence {
		click(main, R.id.image1)
		val intent = shadowOf(main).nextStartedActivity
		// The remote must open for the model on screen, which is the pager position modulo the
		// nine images.
		assertEquals(ScreenState.viewPager2.currentItem % 9, intent.getIntExtra("id", -1))
		val layout = Robolectric.buildActivity(RemoteActivity::class.java, intent).setup().get()
			.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
		// Key n is child 2 + n, after the image and the status line.
		keys.forEach { layout.getChildAt(2 + it).performClick() }
		return (layout.getChildAt(1) as TextView).text
	}

	/**
	 * Bit i of value b is read from the space at 3 + 16 × b + 2 × i, just past the two header
	 * entries. A 1400 space counts as 1.
	 */
	private fun hex(pattern: IntArray) = (0 until 13).joinToString(" ") { byte ->
		"%02X".format((0..7).sumOf { if (pattern[3 + 16 * byte + 2 * it] == 1400) 1 shl it else 0 })
	}

	@Test fun carouselPagesAndOpensTheModelOnScreen() {
		val main = start().get()
		// Position 450 maps to image 450 % 9 = 0.
		val page = (ScreenState.viewPager2.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(450) as ImageAdapter.Page
		assertEquals(R.drawable.model0, shadowOf(page.image.drawable).createdFromResId)
		click(main, R.id.buttonRight)
		remote(main)
	}

	@Test @Config(shadows = [IrEmitter::class])
	fun remoteSendsFramesAndKeepsTheTemperatureRange() {
		val main = start().get()
		ScreenState.viewPager2.currentItem = 452
		// On at 24, up twice to 26, then off: four presses send four frames and the screen ends on
		// Off.
		assertEquals("Off", remote(main, 0, 3, 3, 0))
		assertEquals(listOf("AA 5A CF 10 07 31 22 06 08 80 04 F0 41", "AA 5A CF 10 08 31 22 06 08 80 04 F0 B1",
			"AA 5A CF 10 09 31 22 06 08 80 04 F0 A1", "AA 5A CF 10 09 21 22 06 08 80 04 F0 B1"), IrEmitter.sent.map(::hex))
		assertTrue(vibrated())
		// Off, Heat, fan 3 and 30 °C give 30 − 17 = 0x0D and 0x70 or 1 = 0x71.
		assertEquals("AA 5A CF 10 0D 21 71 06 08 80 04 F0 91", hex(RemoteActivity.pattern(RemoteActivity.frame(false, 1, 3, 30))))
		assertEquals("18°C Cool Fan auto", remote(main, 0, *IntArray(7) { 4 }))
		// Mode once gives Heat and Fan once gives 1. Nine Temp + presses from 24 stop at 32.
		assertEquals("32°C Heat Fan 1", remote(main, 0, 1, 2, *IntArray(9) { 3 }))
	}

	@Test fun vibrateSwitchIsSavedAndFollowedByTheRemote() {
		val controller = start()
		ScreenState.toolBar.touchables[0].performClick()
		idle(1)
		ScreenState.drawerLayout.computeScroll() // Robolectric draws nothing; drawers slide as drawn.
		assertTrue(ScreenState.drawerLayout.isDrawerVisible(ScreenState.navView))
		(ScreenState.navView.menu.findItem(R.id.vibrate).actionView as Switch).performClick()
		// The switch was just turned off. After recreation, that setting must still silence the
		// remote.
		controller.recreate()
		remote(controller.get(), 0)
		assertFalse(vibrated())
		// Selecting the item toggles its switch back on, which must store true.
		ScreenState.navView.menu.performIdentifierAction(R.id.vibrate, 0)
		assertTrue(AppConfig.prefs!!.getBoolean("vibrate", false))
	}

	@Test fun ratePromptShowsUntilRated() {
		var main = start().get()
		fun shown() = main.findViewById<View>(R.id.rate_us_popup_screen).visibility == View.VISIBLE
		assertTrue(shown())
		click(main, R.id.maybe_later_btn)
		idle(1)
		assertFalse(shown())
		// Of the next five starts, only the fifth shows the prompt.
		repeat(5) { main = start().get(); assertEquals(it == 4, shown()) }
		click(main, R.id.maybe_later_btn)
		// After maybe later, the prompt must return within 18 seconds of looper time.
		idle(18)
		assertTrue(shown())
		click(main, R.id.rate_pupup_btn)
		assertTrue(shadowOf(main).nextStartedActivity.dataString!!.endsWith(main.packageName))
		main = start().get()
		// Once rated, the prompt stays hidden over the same span.
		idle(18)
		assertFalse(shown())
	}

	@Test fun consentLoadsAnAdThatARemoteShowsOnIntervalStarts() {
		RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", 0).edit().putInt("Entrace", 3).commit()
		AppConfig.ad = null
		val main = start().get()
		// Waits up to about two seconds while SDK initialisation runs on an IO thread. idle(0)
		// lets the queued main-thread work run.
		repeat(100) { if (AppConfig.ad == null) { Thread.sleep(20); idle(0) } }
		val first = AppConfig.ad!!
		remote(main)
		// Showing the ad on opening the remote dismisses it and loads a new instance, so the ad
		// object must differ.
		assertNotSame(first, AppConfig.ad!!)
	}
}
