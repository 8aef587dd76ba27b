/*
 * Robolectric walk from the launcher splash through the language screen to the Arabic intro and
 * the login. Picking Arabic makes the language screen recreate itself and start the splash again
 * as an intro. The intro's pager turns every three seconds, and the pager indicator's active dot
 * follows it. The last part checks that a destroyed intro stops turning.
 */
package com.jalvivia.purecare.splash

import android.content.Intent
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.TextView
import com.jalvivia.purecare.R
import com.jalvivia.purecare.loginSignup.LoginActivity
import kotlinx.android.synthetic.main.activity_choose_lang.*
import kotlinx.android.synthetic.main.activity_splash.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ChooseLangActivityTest {

    @Test
    fun choosingArabicShowsTheIntroInArabicAndSignInOpensLogin() {
        val app = RuntimeEnvironment.getApplication()
        val splash = Robolectric.buildActivity(SplashActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        // Five seconds lets the splash's wait run out, so it starts the language screen.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5))
        val langController = Robolectric.buildActivity(ChooseLangActivity::class.java, shadowOf(splash).nextStartedActivity).setup()
        val lang = langController.get()

        lang.arabicLangTV.performClick()
        shadowOf(getMainLooper()).idle()
        assertNotSame(lang, langController.get()) // recreated
        assertEquals("ar", langController.get().resources.configuration.locales[0].language)

        val intro = Robolectric.buildActivity(SplashActivity::class.java, shadowOf(lang).nextStartedActivity).setup().get()
        // The intro's button text is in Arabic because the locale chosen above now applies.
        assertEquals("سجّل الدخول الآن", intro.signInButton.text.toString())
        assertEquals(View.VISIBLE, intro.introPager.visibility)
        assertEquals(3, intro.introPager.adapter!!.count)
        assertEquals(3, intro.pagerIndicator.childCount)
        // the active dot is the one whose drawable no other dot shares
        fun activeDot() = (0..2).single { i -> (0..2).count { intro.pagerIndicator.getChildAt(it).background === intro.pagerIndicator.getChildAt(i).background } == 1 }
        // activeDot counts, for each dot, the dots sharing its drawable instance, so it relies on
        // all inactive dots sharing one drawable.
        assertEquals(0, activeDot())
        for (page in listOf(1, 2, 0)) { // auto-swipe every 3 seconds, wrapping round
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3))
            assertEquals(page, intro.introPager.currentItem)
            assertEquals(page, activeDot())
        }
        intro.signInButton.performClick()
        val loginIntent = shadowOf(intro).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, loginIntent.component!!.className)
        val login = Robolectric.buildActivity(LoginActivity::class.java, loginIntent).setup().get()
        assertEquals("نسيت كلمة المرور؟", login.findViewById<TextView>(R.id.forgotTV).text.toString())

        // an intro left with Back swipes no more
        val left = Robolectric.buildActivity(SplashActivity::class.java, Intent(app, SplashActivity::class.java).putExtra("open_as_login", true)).setup()
        left.get().onBackPressed()
        left.pause().stop().destroy()
        // Six seconds covers two turns, so the pager staying on page 0 shows the turning stopped
        // with the activity.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals(0, left.get().introPager.currentItem)
    }
}
