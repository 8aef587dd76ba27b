/*
 * Entry screen with two modes, chosen by whether the intent carries open_as_login. Without it, the
 * intro stays hidden and after five seconds Remote Config is fetched, its value stored through
 * sessionHandler, and the app moves on to MainActivity or ChooseLangActivity depending on login
 * state. With it, three intro pages are shown with a background that follows the page and an
 * auto-swipe loop on a shared handler. Page selection resets that loop; sign in and onDestroy stop
 * it.
 */
package com.jalvivia.purecare.splash

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.view.ViewPager
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.jalvivia.purecare.BaseActivity
import com.jalvivia.purecare.R
import com.jalvivia.purecare.hide
import com.jalvivia.purecare.invisible
import com.jalvivia.purecare.show
import com.jalvivia.purecare.home.MainActivity
import com.jalvivia.purecare.loginSignup.LoginActivity
import kotlinx.android.synthetic.main.activity_splash.*

class SplashActivity : BaseActivity() {

    lateinit var pagerAdapter : FragmentPagerAdapter

    private lateinit var mFirebaseRemoteConfig : FirebaseRemoteConfig

    // Created while the activity is constructed on the main thread, so this Handler posts
    // autoSwiper to the UI thread, where it may touch the pager.
    private val handler = Handler()
    private val autoSwipeDelay = 3000L // 3 seconds delay for auto-scroll

    // Advances to the next intro page, wrapping from the last page back to the first
    val autoSwiper = Runnable {
        val current = introPager.currentItem
        // The hard-coded 2 ties the wrap to the three pages added in loadResources; with a fourth
        // page, auto-swipe would go from page 2 back to 0 and never reach page 3.
        val next = if (current == 2) 0 else current + 1
        introPager.setCurrentItem(next, true)
    }

    //region handler

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        setSupportActionBar(toolbar)

        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        val cfg = FirebaseRemoteConfigSettings.Builder()
            .setDeveloperModeEnabled(false)
            .setMinimumFetchIntervalInSeconds(3600)
            .build()
        mFirebaseRemoteConfig.setConfigSettings(cfg)

    }

    override fun loadResources() {
        super.loadResources()

        pagerAdapter = FragmentPagerAdapter(supportFragmentManager)

        val desc1 = getString(R.string.intro_caption_1)
        val desc2 = getString(R.string.intro_caption_2)
        val desc3 = getString(R.string.intro_caption_3)

        pagerAdapter.addFragment(IntroFragment.newInstance(getString(R.string.pickup), desc1, R.drawable.ic_list))
        pagerAdapter.addFragment(IntroFragment.newInstance(getString(R.string.wash), desc2, R.drawable.ic_washing_machine))
        pagerAdapter.addFragment(IntroFragment.newInstance(getString(R.string.delivery), desc3, R.drawable.ic_delivery))

        introPager.adapter = pagerAdapter
        pagerIndicator.attachViewPager(introPager)

        // Only the presence of the extra matters, so any start without it takes the
        // config-and-redirect path.
        if (!intent.hasExtra("open_as_login")) {
            introPager.invisible()
            logoSLIV.invisible()
            pagerIndicator.invisible()
            signInButton.hide()
            // Posted on its own main-looper Handler, not the auto-swipe one, so removing
            // autoSwiper does not touch this pending fetch.
            Handler(Looper.getMainLooper()).postDelayed({ fetchConfig() }, 5000)
        }
        else {
            introPager.show()
            logoSLIV.show()
            pagerIndicator.show()
            signInButton.show()
            logoContainer.hide()

            backgroundIV.setImageResource(R.drawable.slide1)
            // Starts the first auto-swipe. Each later one is scheduled from onPageSelected, which
            // fires when autoSwiper changes the page, so the loop keeps itself going.
            handler.postDelayed(autoSwiper, autoSwipeDelay)
        }

        introPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                // Remove existing callbacks
                handler.removeCallbacks(autoSwiper)
                // Restart auto-scroll timer
                handler.postDelayed(autoSwiper, autoSwipeDelay)

                // Update background based on position
                when (position) {
                    // Positions follow the order in which pages were added above. The else branch
                    // sets slide1 itself because ViewPager does not call onPageSelected for the
                    // first page shown.
                    0 -> backgroundIV.setImageResource(R.drawable.slide1)
                    1 -> backgroundIV.setImageResource(R.drawable.slide2)
                    2 -> backgroundIV.setImageResource(R.drawable.slide3)
                }
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageScrollStateChanged(state: Int) {}
        })

        signInButton.setOnClickListener {
            handler.removeCallbacks(autoSwiper) // Stop auto-scroll on activity switch
            openScreen(LoginActivity::class.java)
            finish()
        }
    }

    override fun onDestroy() {
        // Ends the auto-swipe loop, also when the intro is left with Back instead of sign in.
        handler.removeCallbacks(autoSwiper)
        super.onDestroy()
    }

    private fun fetchConfig(){
        // fetchAndActivate makes fetched values active at once. The listener is registered with
        // this activity, so it is removed if the activity stops before the task completes.
        mFirebaseRemoteConfig.fetchAndActivate()
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    // If the fetch fails, setConfig is not called, but the navigation below still
                    // runs.
                    val config = mFirebaseRemoteConfig.getString("andro_config")
                    sessionHandler.setConfig(config)
                }

                // Both branches open a screen and finish, so the splash is left whether or not the
                // fetch succeeded.
                if (sessionHandler.isUserLogged()){
                    openScreen(MainActivity::class.java)
                    finish()
                }
                else {
                    openScreen(ChooseLangActivity::class.java)
                    finish()
                }
            }
    }

    //endregion
}
