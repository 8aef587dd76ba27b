package com.jalvivia.purecare.loginSignup

import com.jalvivia.purecare.SessionHandler
import com.jalvivia.purecare.TestBackend
import com.jalvivia.purecare.home.MainActivity
import com.jalvivia.purecare.waitUntil
import kotlinx.android.synthetic.main.activity_login.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    @Before
    fun startBackend() {
        TestBackend.backend
    }

    @Test
    fun loginWithMobileAndPasswordOpensHome() {
        TestBackend.register("2791111001", "secret1", "Lina Haddad")
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

        activity.mobileET.setText("791111001")
        activity.passwordET.setText("secret1")
        activity.signInButton.performClick()

        waitUntil { shadowOf(activity).nextStartedActivity?.also {
            assertEquals(MainActivity::class.java.name, it.component!!.className)
        } != null }
        val session = SessionHandler(activity)
        assertTrue(session.isUserLogged())
        assertEquals("Lina Haddad", session.getUserFullName())
        assertTrue(activity.isFinishing)
    }
}
