package com.jalvivia.purecare.splash

import android.view.View
import com.jalvivia.purecare.R
import kotlinx.android.synthetic.main.activity_splash.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @Test
    fun launcherActivityShowsTheSplash() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SplashActivity::class.java.name, launch.component!!.className)

        val activity = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()

        assertEquals(View.VISIBLE, activity.logoContainer.visibility)
        assertEquals(View.INVISIBLE, activity.introPager.visibility)
        assertEquals(View.GONE, activity.signInButton.visibility)
        assertEquals(3, activity.introPager.adapter!!.count)
        assertEquals(app.getString(R.string.app_name), "PureCare")
    }
}
