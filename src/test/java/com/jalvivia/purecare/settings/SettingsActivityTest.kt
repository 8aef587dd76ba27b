/*
 * Robolectric test of SettingsActivity: the rate entry, the terms entry and its progress dialog,
 * and a language switch that recreates the activity. The controller is kept so that after
 * recreation controller.get() gives the new instance. The last part checks that terms requested
 * just before the screen is destroyed open nothing.
 */
package com.jalvivia.purecare.settings

import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.jalsanix.widgets.picker.PickerBottomSheet
import com.jalvivia.purecare.BrowserActivity
import com.jalvivia.purecare.LaundryApp
import com.jalvivia.purecare.R
import com.jalvivia.purecare.TestBackend
import com.jalvivia.purecare.dialogMessage
import com.jalvivia.purecare.loggedIn
import com.jalvivia.purecare.progressShown
import com.jalvivia.purecare.waitUntil
import com.jalvivia.purecare.home.nextScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    @Before
    fun startBackend() {
        TestBackend.backend
    }

    @Test
    fun settingsSwitchTheLanguageRateTheAppAndShowTheTerms() {
        loggedIn("2797000031")
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        var settings = controller.get()
        shadowOf(getMainLooper()).idle()

        settings.findViewById<View>(R.id.rateTV).performClick()
        assertEquals(settings.getString(R.string.rate_thankyou_message), dialogMessage())
        // Rating both thanks the user and opens the store page for the app's package id.
        assertEquals("market://details?id=com.jalvivia.purecare", settings.nextScreen().data.toString())

        // a second tap before the reply: no progress dialog is left open
        settings.findViewById<View>(R.id.termsTV).performClick()
        settings.findViewById<View>(R.id.termsTV).performClick()
        val terms = settings.nextScreen()
        // Both taps started a terms screen, and the second is consumed as well.
        settings.nextScreen()
        assertFalse(progressShown())
        assertEquals(settings.getString(R.string.terms_and_conditions), terms.getStringExtra("title"))
        // Opening the terms intent in BrowserActivity checks that the text reached the web view as
        // loaded data.
        val browser = Robolectric.buildActivity(BrowserActivity::class.java, terms).setup().get()
        assertTrue(shadowOf(browser.findViewById<WebView>(R.id.webView)).lastLoadData.data.contains("Orders are picked up and delivered"))

        assertEquals("English", settings.findViewById<TextView>(R.id.selectedLangTitleTV).text.toString())
        settings.findViewById<View>(R.id.selectLang).performClick()
        shadowOf(getMainLooper()).idle()
        // The sheet's second child, clicked next, is the Arabic choice, as the assertions below
        // show.
        val sheet = settings.supportFragmentManager.fragments.filterIsInstance<PickerBottomSheet>().single()
        (sheet.view as ViewGroup).getChildAt(1).performClick()
        shadowOf(getMainLooper()).idle()
        assertEquals("ar", settings.getLanguage())
        // The choice is kept both on the activity and in LaundryApp.selectedLang.
        assertEquals("ar", LaundryApp.selectedLang)
        // every open screen is made again in the new language
        settings = controller.get()
        // Exactly one SettingsFragment after recreation, so the fragment is not added a second
        // time.
        assertEquals(1, settings.supportFragmentManager.fragments.filterIsInstance<SettingsFragment>().size)
        assertEquals("الإعدادات", settings.supportActionBar!!.title.toString())
        assertEquals("عربى", settings.findViewById<TextView>(R.id.selectedLangTitleTV).text.toString())

        // left before the terms come: nothing opens
        settings.findViewById<View>(R.id.termsTV).performClick()
        controller.pause().stop().destroy()
        // Waits for the pending request to end before checking that nothing was started.
        waitUntil { !progressShown() }
        assertNull(shadowOf(settings).nextStartedActivity)
    }
}
