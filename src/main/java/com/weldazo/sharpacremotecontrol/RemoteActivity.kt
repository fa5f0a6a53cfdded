/*
 * Builds a remote screen with power, Cool/Heat/Dry mode, fan and 18–32 °C temperature keys. Each
 * press updates the fields, refreshes the status line, may vibrate, and then sends the whole state
 * over infrared. frame packs the state into thirteen values with a checksum. pattern turns those
 * values into the microsecond on/off timings that ConsumerIrManager sends at 38 kHz.
 */
package com.weldazo.sharpacremotecontrol

import android.hardware.ConsumerIrManager
import android.os.*
import android.widget.*
import androidx.appcompat.app.AppCompatActivity
import app.*

class RemoteActivity : AppCompatActivity() {
	private var power = false
	private var mode = 0
	private var fan = 0
	private var temperature = 24
	private lateinit var state: TextView

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
		// The "id" extra picks the model image and defaults to the first.
		layout.addView(ImageView(this).apply { setImageResource(ScreenState.images[intent.getIntExtra("id", 0)]) })
		state = TextView(this).apply { text = "Off" }
		layout.addView(state)
		// Button order fixes the key numbers that press() switches on. The children sit as image,
		// status line, then buttons, and the tests rely on that order.
		listOf("Power", "Mode", "Fan", "Temp +", "Temp −").forEachIndexed { key, label ->
			layout.addView(Button(this).apply { text = label; setOnClickListener { press(key) } })
		}
		setContentView(layout)
		if (AppConfig.entranceCount > 0) AppConfig.ad?.show(this)
	}

	private fun press(key: Int) {
		when (key) {
			0 -> power = !power
			1 -> mode = (mode + 1) % 3
			2 -> fan = (fan + 1) % 4
			// From 24, nine Temp + presses stop at 32 and seven Temp − presses stop at 18.
			3 -> temperature = minOf(temperature + 1, 32)
			4 -> temperature = maxOf(temperature - 1, 18)
		}
		// For example, power on at 25 with mode 0 and fan 0 reads "25°C Cool Fan auto".
		state.text = if (power) "$temperature°C ${MODES[mode]} Fan ${FANS[fan]}" else "Off"
		// Vibrates unless the saved flag is false, and also vibrates when no prefs are loaded.
		if (AppConfig.prefs?.getBoolean("vibrate", true) ?: true) getSystemService(Vibrator::class.java).vibrate(40)
		if (AppConfig.hasIrEmitter) {
			// Every press sends the complete state, not just the key that was pressed.
			getSystemService(ConsumerIrManager::class.java).transmit(38000, pattern(frame(power, mode, fan, temperature)))
		} else {
			Toast.makeText(this, "This phone has no IR emitter", Toast.LENGTH_SHORT).show()
		}
	}

	companion object {
		val MODES = listOf("Cool", "Heat", "Dry")
		val FANS = listOf("auto", "1", "2", "3")

		fun frame(power: Boolean, mode: Int, fan: Int, temperature: Int): IntArray {
			// Only indexes 4 to 6 depend on the state. Fan and mode share index 6, so fan 0 with
			// mode 0 gives 0x20 or 2 = 0x22.
			val bytes = intArrayOf(0xAA, 0x5A, 0xCF, 0x10, temperature - 17, if (power) 0x31 else 0x21,
				intArrayOf(0x20, 0x30, 0x50, 0x70)[fan] or intArrayOf(2, 1, 3)[mode], 6, 8, 0x80, 4, 0xF0, 1)
			// The XOR covers all thirteen values, including the placeholder 1 still at index 12.
			val x = bytes.reduce { a, b -> a xor b }
			// Folds the XOR's two nibbles into the high nibble and sets the low bit. For on, 24
			// °C, Cool and auto the XOR is 0x40, which gives 0x41.
			bytes[12] = ((x xor (x shr 4)) and 0xF) shl 4 or 1
			return bytes
		}

		/**
		 * A 3800/1900 header comes first. Each value follows least significant bit first, as a 470
		 * mark plus a 1400 space for 1 or a 500 space for 0, and a final 470 mark ends it: 2 + 13
		 * × 16 + 1 = 211 entries.
		 */
		fun pattern(frame: IntArray) = (listOf(3800, 1900) + frame.flatMap { byte ->
			(0..7).flatMap { listOf(470, if (byte shr it and 1 == 1) 1400 else 500) } } + 470).toIntArray()
	}
}
