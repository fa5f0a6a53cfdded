package com.google.android.gms.internal.measurement

import android.view.animation.AlphaAnimation

object k2_2 {
	fun f(from: Float, to: Float, duration: Long) = AlphaAnimation(from, to).also { it.duration = duration }
}
