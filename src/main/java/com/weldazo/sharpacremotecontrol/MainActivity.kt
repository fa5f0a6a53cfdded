/*
 * Runs the main screen: a carousel of nine images whose current item opens a matching activity, a
 * navigation drawer with a vibrate switch, a rate-us popup and the consent-gated start of ads.
 * onCreate sets up AppConfig only while AppConfig.initialized is false, then stores views, the
 * handler and the adapter in the shared ScreenState object so the listeners and callbacks built
 * here can reach them. A popup counter in SharedPreferences is advanced by onCreate and
 * dismissRatePopup, and it decides when the prompt comes back. Ads are started only after
 * requestConsentInfo finds that consent allows them.
 */
package com.weldazo.sharpacremotecontrol

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Typeface
import android.hardware.ConsumerIrManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Switch

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.CompositePageTransformer
import androidx.viewpager2.widget.MarginPageTransformer

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.navigation.NavigationView
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

import app.AppConfig
import app.ScreenState
import app.ImageAdapter
import app.ScalePageTransformer
import app.RateButtonListener
import app.NavListener
import app.RateRunnable
import app.ConsentCoroutine
import app.AdLoadCallback
import app.FadeListener
import app.SwitchListener

import callbacks.ConsentFailure
import callbacks.PageSelectedCallback

import menu.MenuListener

import tasks.HandlerTask

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import java.util.ArrayList

class MainActivity : AppCompatActivity(), View.OnClickListener, MenuListener
{

    // The name of the preferences file that holds the rated flag and the popup counter, kept apart
    // from AppConfig.prefs ("MyPrefs").
    val prefsName = "UserChoise"
    val userRatedKey = "UserRated"
    private val userRatedNumberKey = "Numberentrances"
    // The divisor for the popup counter: the popup shows when the stored count is a multiple of
    // this value.
    private val ratePromptInterval = 5
    lateinit var rate_popup_screen: View

    private val hideRunnable = HandlerTask()
    private val showRateRunnable = RateRunnable(this)

    private lateinit var sharedPreferences: SharedPreferences

    // A static reference to the live instance, overwritten by each onCreate, so code outside the
    // activity can reach it.
    companion object{
        var currentActivity: MainActivity? = null
    }

    // Loads only when AppConfig.ad is null, so an ad that is already loaded is not replaced;
    // AdLoadCallback receives the result.
    fun loadInterstitialAd() {
        if(AppConfig.ad == null){
            InterstitialAd.load(this, getString(R.string.interstitial_ad_id), AdRequest.Builder().build(), AdLoadCallback())
        }
    }

    override fun onResume() {
        super.onResume()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)


        val appContext: Context = applicationContext

        // The block runs at most once while AppConfig.initialized stays true, so a recreated
        // activity does not count another entrance.
        if(!AppConfig.initialized)
        {
            AppConfig.prefs = appContext.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
            AppConfig.hasIrEmitter = (appContext.getSystemService(
                Context.CONSUMER_IR_SERVICE) as? ConsumerIrManager)?.hasIrEmitter() == true
            AppConfig.prefs?.let {
                // Starts at 1 when absent. Example: with a stored 501, the interval check runs on
                // 501 first, then f resets to 1 and 2 is saved.
                var f = it.getInt("Entrace", 1)
                if(f % AppConfig.interval == 0) AppConfig.entranceCount++
                if(f > 500) f = 1
                it.edit {
                    putInt("Entrace", f + 1)
                }
            }
            AppConfig.initialized = true
        }


		sharedPreferences = getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        
        currentActivity = this
        AppConfig.activity = this

        Firebase.analytics
        
        // The carousel's state goes into ScreenState because the adapter, the page callback and
        // the click handler all read it from there.
        ScreenState.viewPager2 = findViewById(R.id.viewPager2)
        ScreenState.handler = Handler(Looper.myLooper()!!)
        ScreenState.imageList = ArrayList()
        val idsImages = ScreenState.images
        // Copies exactly nine ids, so ScreenState.images must hold at least nine entries or this
        // indexing throws.
        for(i in 0..8){
            ScreenState.imageList.add(idsImages[i])
        }
        ScreenState.adapter = ImageAdapter(ScreenState.imageList)
        ScreenState.viewPager2.adapter = ScreenState.adapter
        ScreenState.viewPager2.offscreenPageLimit = 1
        ScreenState.viewPager2.clipToPadding = false
        ScreenState.viewPager2.clipChildren = false
        // Child 0 of a ViewPager2 is its internal RecyclerView, which is where the overscroll mode
        // has to be set.
        ScreenState.viewPager2.getChildAt(0).apply {
            overScrollMode = RecyclerView.OVER_SCROLL_IF_CONTENT_SCROLLS
        }

        val compositePageTransformer = CompositePageTransformer()
        compositePageTransformer.addTransformer(MarginPageTransformer(0))
        compositePageTransformer.addTransformer(ScalePageTransformer())
        ScreenState.viewPager2.setPageTransformer(compositePageTransformer)
        ScreenState.viewPager2.registerOnPageChangeCallback(PageSelectedCallback())

        findViewById<ImageView>(R.id.image1).setOnClickListener(this)
        findViewById<ImageButton>(R.id.buttonLeft).setOnClickListener(this)
        findViewById<ImageButton>(R.id.buttonRight).setOnClickListener(this)


        ScreenState.drawerLayout = findViewById<DrawerLayout>(R.id.drawerLayout)

        ScreenState.toolBar = findViewById<MaterialToolbar>(R.id.materialToolBar)
        setSupportActionBar(ScreenState.toolBar)
        Typeface.create("sans-serif-medium", Typeface.BOLD)
        ScreenState.toolBar.setTitleTextAppearance(this, R.style.ToolbarTitleStyle)
        ScreenState.toggle = ActionBarDrawerToggle(this, ScreenState.drawerLayout, ScreenState.toolBar, R.string.open, R.string.Close)
        ScreenState.drawerLayout.addDrawerListener(ScreenState.toggle)
        // Must run after the listener is added so the hamburger icon matches the drawer's current
        // open or closed state.
        ScreenState.toggle.syncState()



        ScreenState.navView = findViewById<NavigationView>(R.id.navView)
        ScreenState.navView.setNavigationItemSelectedListener(NavListener(this))

        requestConsentInfo()


        // The non-null assertion requires the drawer menu to contain the vibrate item.
        val vibrateItem = ScreenState.navView.menu.findItem(R.id.vibrate)!!
        bindVibrateSwitch(vibrateItem)


        // Starts deep inside the list without animation; 450 % 9 is 0, so under the modulo used in
        // openImageActivity this position maps to the first image.
        ScreenState.viewPager2.setCurrentItem(450, false)

        // Once the user is marked as rated, the counter is neither read nor advanced.
        if(::sharedPreferences.isInitialized && !sharedPreferences.getBoolean(userRatedKey, false))
        {
            val entranceNum = sharedPreferences.getInt(userRatedNumberKey, 0)
            // Entrances with no prompt and dismissals add one each: a prompt every fifth entrance.
            if(entranceNum % ratePromptInterval == 0)
            {
                showRatePopup()
            }
            else sharedPreferences.edit { putInt(userRatedNumberKey, entranceNum + 1) }
        }
        // The rate runnable is posted 18 seconds after creation on the shared handler; onDestroy
        // removes it so it cannot run after the activity is gone.
        ScreenState.handler.postDelayed(showRateRunnable, 18000)
    }


    // Showing the popup leaves the counter unchanged, so a popup that is never dismissed shows
    // again on the next entrance (stored 0 shows it on the first launch).
    fun showRatePopup()
    {
        rate_popup_screen = findViewById(R.id.rate_us_popup_screen)
        findViewById<Button>(R.id.rate_pupup_btn).setOnClickListener(RateButtonListener(this, 0))
        findViewById<Button>(R.id.maybe_later_btn).setOnClickListener(RateButtonListener(this, 1))
        findViewById<ImageButton>(R.id.exit_rate_us).setOnClickListener(RateButtonListener(this, 2))
        animateFade(rate_popup_screen, true , 800)
    }


    // Adds one to the counter, which moves it off the multiple of five; the prompt then returns
    // after four more entrances.
    fun dismissRatePopup(){
        if(::sharedPreferences.isInitialized)
        {
            val entranceNum = sharedPreferences.getInt(userRatedNumberKey, 0) + 1
            val editor = sharedPreferences.edit()
            editor.putInt(userRatedNumberKey, entranceNum)
            editor.apply()
        }
        animateFade(rate_popup_screen, false, 500)
    }


    override fun onPause() {
        super.onPause()
        ScreenState.handler.removeCallbacks(hideRunnable)
    }

    override fun onDestroy() {
        super.onDestroy()
        ScreenState.handler.removeCallbacks(showRateRunnable)
    }


    // The modulo folds carousel positions onto the image list; for example, index 10 with nine
    // images gives 1, so activities[1] is started with extra "id" = 1.
    fun openImageActivity(index: Int)
    {
        ScreenState.index = index % ScreenState.imageList.count()

        val activity = ScreenState.activities[ScreenState.index]

        val intent = Intent(this, activity)
        intent.putExtra("id", ScreenState.index)
        startActivity(intent)
    }


    override fun onClick(view: View)
    {
        when(view.id)
        {
            R.id.image1 -> openImageActivity(ScreenState.index)

            // The right button advances with the default smooth scroll and has no upper bound
            // here.
            R.id.buttonRight -> ScreenState.viewPager2.setCurrentItem(ScreenState.viewPager2.currentItem + 1)

            // The left button stops at position 0, so the current item never goes negative.
            R.id.buttonLeft -> with(ScreenState.viewPager2.currentItem){
                if (this - 1 >= 0) ScreenState.viewPager2.setCurrentItem(this - 1)
            }
        }
    }


    override fun bindVibrateSwitch(item: MenuItem)
    {
            if (item.itemId == R.id.vibrate)
            {
                (item.actionView as Switch).apply {
                    // The switch defaults to on when the key is absent or AppConfig.prefs is still
                    // null.
                    isChecked = AppConfig.prefs?.getBoolean("vibrate", true) ?: true
                    setOnCheckedChangeListener(SwitchListener())
                }
            }
    }


    // A fade-in makes the view visible right after the animation starts. A fade-out leaves the
    // view's visibility to FadeListener, which receives the animation's events.
    fun animateFade(view: View, isIn: Boolean, duration: Long){

        val anim: Animation
        if(isIn){
            anim = AlphaAnimation(0f, 1f).also { it.duration = duration }
        } else{
            anim = AlphaAnimation(1f, 0f).also { it.duration = duration }
            anim.setAnimationListener(FadeListener(view))
        }

        view.startAnimation(anim)
        if(isIn) view.visibility = View.VISIBLE
    }

    fun requestConsentInfo(){

        val params = ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(false)
            .build()

        val consentInfo = UserMessagingPlatform.getConsentInformation(this)
        ScreenState.consentInformation = consentInfo
        // NavListener is registered as the success listener for the update, and ConsentFailure
        // handles the error case.
        consentInfo.requestConsentInfoUpdate(this, params, NavListener(this), ConsentFailure())

        // This is called immediately without waiting for the update, so it starts ads only if the
        // consent information already allows them.
        startAdsOnce()
    }

    fun startAdsOnce(){
        // canRequestAds is checked first, so the started flag is set only when ads are allowed.
        // getAndSet makes later calls see true and skip the launch, so the coroutine is started at
        // most once.
        if(ScreenState.consentInformation.canRequestAds()  && !ScreenState.started.getAndSet(true)){
            CoroutineScope(Dispatchers.Main).launch(block = ConsentCoroutine(this))
        }
    }

}
