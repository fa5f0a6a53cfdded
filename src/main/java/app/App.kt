/*
 * Keeps the app's shared screen and ad state in two singletons and supplies the adapters,
 * listeners and callbacks wired to them. The carousel adapter repeats nine model images, and a
 * click asks the current MainActivity to open the tapped position. A consent success leads to
 * startAdsOnce. ConsentCoroutine initialises the ads SDK off the main thread before loading an
 * interstitial, and AdLoadCallback keeps one loaded ad in AppConfig.ad, reloading it after each
 * dismissal. The rate listeners record a rating in shared preferences, and the vibrate switch
 * writes the flag RemoteActivity reads.
 */
package app

import android.content.*
import android.net.Uri
import android.os.Handler
import android.view.*
import android.view.animation.Animation
import android.widget.*
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.content.edit
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.gms.ads.*
import com.google.android.gms.ads.interstitial.*
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.navigation.NavigationView
import com.google.android.ump.*
import com.weldazo.sharpacremotecontrol.*
import kotlinx.coroutines.*
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs

/**
 * Reading any of these lateinit handles before it is assigned throws
 * UninitializedPropertyAccessException.
 */
object ScreenState {
	lateinit var viewPager2: ViewPager2
	lateinit var handler: Handler
	lateinit var imageList: ArrayList<Int>
	lateinit var adapter: ImageAdapter
	lateinit var drawerLayout: DrawerLayout
	lateinit var toolBar: MaterialToolbar
	lateinit var toggle: ActionBarDrawerToggle
	lateinit var navView: NavigationView
	lateinit var consentInformation: ConsentInformation
	val started = AtomicBoolean()
	/**
	 * The current pager position, which PageSelectedCallback keeps up to date.
	 */
	var index = 0
	val images = intArrayOf(R.drawable.model0, R.drawable.model1, R.drawable.model2, R.drawable.model3,
		R.drawable.model4, R.drawable.model5, R.drawable.model6, R.drawable.model7, R.drawable.model8)
	/**
	 * All nine slots point at RemoteActivity.
	 */
	val activities = Array(9) { RemoteActivity::class.java }
}

object AppConfig {
	var ad: InterstitialAd? = null
	var initialized = false
	var activity: MainActivity? = null
	var prefs: SharedPreferences? = null
	/**
	 * RemoteActivity reads this to choose between transmitting and showing a no-emitter toast.
	 */
	var hasIrEmitter = false
	val interval = 3
	/**
	 * RemoteActivity shows the loaded interstitial only while this is above zero.
	 */
	var entranceCount = 0
}

class ImageAdapter(private val imageList: ArrayList<Int>) : RecyclerView.Adapter<ImageAdapter.Page>() {
	class Page(val image: ImageView) : RecyclerView.ViewHolder(image)

	/**
	 * Reports 100 copies of the list so the pager can be swiped far in either direction: nine
	 * images give 900 positions.
	 */
	override fun getItemCount() = imageList.size * 100

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
		Page(ImageView(parent.context).apply { layoutParams = ViewGroup.LayoutParams(-1, -1) })

	override fun onBindViewHolder(holder: Page, position: Int) {
		// Wraps the raw position onto the list, so 452 % 9 = 2 gives the third image, but the
		// click passes on the raw position.
		holder.image.setImageResource(imageList[position % imageList.size])
		holder.image.setOnClickListener { MainActivity.currentActivity?.openImageActivity(position) }
	}
}

class ScalePageTransformer : ViewPager2.PageTransformer {
	override fun transformPage(page: View, position: Float) {
		// Scale shrinks linearly from 1 on the centred page to 0.8 one page away, then stays
		// there; position 0.5 gives 0.9.
		page.scaleY = 1 - 0.2f * minOf(abs(position), 1f)
		page.scaleX = page.scaleY
	}
}

class SwitchListener : CompoundButton.OnCheckedChangeListener {
	override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
		// With no prefs object loaded, nothing is saved.
		AppConfig.prefs?.edit { putBoolean("vibrate", isChecked) }
	}
}

class NavListener(private val activity: MainActivity) : NavigationView.OnNavigationItemSelectedListener,
	ConsentInformation.OnConsentInfoUpdateSuccessListener {
	override fun onNavigationItemSelected(item: MenuItem): Boolean {
		(item.actionView as? Switch)?.toggle()
		return true
	}

	override fun onConsentInfoUpdateSuccess() = activity.startAdsOnce()
}

class ConsentCoroutine(private val activity: MainActivity) : suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(scope: CoroutineScope) {
		// Initialisation runs on the IO dispatcher, and the load afterwards resumes on the
		// caller's dispatcher.
		withContext(Dispatchers.IO) { MobileAds.initialize(activity) }
		activity.loadInterstitialAd()
	}
}

class AdLoadCallback : InterstitialAdLoadCallback() {
	override fun onAdLoaded(ad: InterstitialAd) {
		AppConfig.ad = ad
		// When the user closes the ad, the slot is emptied and a fresh ad is requested for the
		// next show.
		ad.fullScreenContentCallback = object : FullScreenContentCallback() {
			override fun onAdDismissedFullScreenContent() {
				AppConfig.ad = null
				AppConfig.activity?.loadInterstitialAd()
			}
		}
	}

	override fun onAdFailedToLoad(error: LoadAdError) { AppConfig.ad = null }
}

class RateButtonListener(private val activity: MainActivity, private val which: Int) : View.OnClickListener {
	override fun onClick(view: View) {
		// Index 0 is the rate button: it records the rating so RateRunnable stops prompting, then
		// opens the Play Store page. Any other index only closes the popup.
		if (which == 0) {
			activity.getSharedPreferences(activity.prefsName, Context.MODE_PRIVATE).edit { putBoolean(activity.userRatedKey, true) }
			activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.packageName)))
		}
		activity.dismissRatePopup()
	}
}

class RateRunnable(private val activity: MainActivity) : Runnable {
	override fun run() {
		// The rated flag defaults to false, so the popup shows until someone rates.
		if (!activity.getSharedPreferences(activity.prefsName, Context.MODE_PRIVATE).getBoolean(activity.userRatedKey, false)) activity.showRatePopup()
	}
}

class FadeListener(private val view: View) : Animation.AnimationListener {
	override fun onAnimationStart(animation: Animation) {}
	override fun onAnimationRepeat(animation: Animation) {}
	/**
	 * GONE rather than INVISIBLE, so the faded view also gives up its layout space and stops
	 * taking clicks.
	 */
	override fun onAnimationEnd(animation: Animation) { view.visibility = View.GONE }
}
