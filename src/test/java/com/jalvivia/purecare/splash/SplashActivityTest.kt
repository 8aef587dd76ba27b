/*
 * Robolectric tests of the launcher SplashActivity: what it shows at once, how long it waits
 * before moving on, and where it sends the user depending on the session. afterSplash sets the
 * remote config, launches the splash and checks the timing: nothing has started after four
 * seconds, and by five the next screen has started and the splash is finishing. The logged-in test
 * feeds MainActivity several configs to check its update dialogs and its expiry handling.
 */
package com.jalvivia.purecare.splash

import android.app.Activity
import android.content.Intent
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.TextView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.jalvivia.purecare.R
import com.jalvivia.purecare.SessionHandler
import com.jalvivia.purecare.TestBackend
import com.jalvivia.purecare.home.MainActivity
import kotlinx.android.synthetic.main.activity_splash.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    /**
     * A getter, so each use reads the current application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startBackend() {
        TestBackend.backend
    }

    private fun launch(): SplashActivity {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Also checks that the package's launch intent points at SplashActivity.
        assertEquals(SplashActivity::class.java.name, launch.component!!.className)
        return Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
    }

    /** Lets the splash wait and fetch the config; gives the screen it opened. */
    private fun afterSplash(config: String): Intent {
        // The config reaches the app as a JSON string under andro_config.
        FirebaseRemoteConfig.setValuesForTest(mapOf("andro_config" to config))
        val splash = launch()
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4))
        // peek leaves the intent queued, so the later nextStartedActivity still finds it.
        assertNull(shadowOf(splash).peekNextStartedActivity())
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(splash.isFinishing)
        return shadowOf(splash).nextStartedActivity
    }

    @Test
    fun launcherActivityShowsTheSplash() {
        val activity = launch()

        assertEquals(View.VISIBLE, activity.logoContainer.visibility)
        assertEquals(View.INVISIBLE, activity.introPager.visibility)
        assertEquals(View.GONE, activity.signInButton.visibility)
        assertEquals(3, activity.introPager.adapter!!.count)
        assertEquals(app.getString(R.string.app_name), "PureCare")
    }

    @Test
    fun firstStartStoresTheConfigAndOpensTheLanguageScreen() {
        val next = afterSplash("""{"version":5}""")

        assertEquals(ChooseLangActivity::class.java.name, next.component!!.className)
        assertEquals(0, SessionHandler(app).hasUpdateAvailable())
    }

    @Test
    fun loggedInOpensHomeWhichChecksUpdateAndExpiry() {
        // The user_details of a real check_login reply become the session, so the splash routes to
        // MainActivity.
        val login = TestBackend.post("check_login", mapOf("mobile" to "2790000001", "password" to "demo123", "type" to "normal"))
        SessionHandler(app).setLoginSession(login.getJSONObject("user_details"))

        // Each call runs a fresh splash with the given config and builds the MainActivity it
        // opened.
        fun home(config: String): Activity {
            val next = afterSplash(config)
            assertEquals(MainActivity::class.java.name, next.component!!.className)
            return Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        }

        home("""{"version":5}""")
        var dialog = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.update_available_message), dialog.findViewById<TextView>(R.id.messageTV).text.toString())
        assertTrue(shadowOf(dialog).isCancelable)

        val forced = home("""{"version":5,"force_update":true}""")
        dialog = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.force_update_message), dialog.findViewById<TextView>(R.id.messageTV).text.toString())
        // A forced update cannot be dismissed, and its failure button finishes home.
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.findViewById<View>(R.id.failureButton).performClick()
        assertTrue(forced.isFinishing)

        // With version 4 no update dialog is asserted, and only the expiry date decides whether
        // home finishes.
        val current = home("""{"version":4,"expiry":"2999-12-31"}""")
        assertFalse(current.isFinishing)
        val expired = home("""{"version":4,"expiry":"2020-01-01"}""")
        assertTrue(expired.isFinishing)
    }
}
