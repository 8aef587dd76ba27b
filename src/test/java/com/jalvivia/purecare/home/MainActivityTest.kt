/*
 * Exercises the home screen end to end against the test backend. The helpers at the top build
 * MainActivity with Picasso ready and click drawer and profile-menu entries while advancing the
 * paused main looper. They also take the next intent an activity started. Each test first logs in
 * its own mobile number. It then drives the drawer, the home buttons, the picture upload,
 * referral, contact and notifications, logout, or session expiry.
 */
package com.jalvivia.purecare.home

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper.getMainLooper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import com.google.firebase.messaging.RemoteMessage
import com.jalvivia.purecare.BrowserActivity
import com.jalvivia.purecare.R
import com.jalvivia.purecare.ScheduleActivity
import com.jalvivia.purecare.SessionHandler
import com.jalvivia.purecare.TestBackend
import com.jalvivia.purecare.dialogMessage
import com.jalvivia.purecare.loggedIn
import com.jalvivia.purecare.startPicasso
import com.jalvivia.purecare.tap
import com.jalvivia.purecare.text
import com.jalvivia.purecare.cropper.ImageCropperActivity
import com.jalvivia.purecare.firebase.MyFirebaseMessagingService
import com.jalvivia.purecare.home.orders.OrdersFragment
import com.jalvivia.purecare.home.pricing.PricingFragment
import com.jalvivia.purecare.notifications.NotificationsActivity
import com.jalvivia.purecare.promocodes.PromocodeActivity
import com.jalvivia.purecare.splash.SplashActivity
import com.jalvivia.purecare.waitUntil
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.URL
import java.time.Duration

/** The home screen; Picasso.get() needs its provider, which a device installs from Picasso's manifest and Robolectric does not. */
internal fun homeController(): ActivityController<MainActivity> {
    // Comes before setup(), because setup already runs the activity through create and resume.
    startPicasso()
    // setup() runs create, start, post-create and resume, and makes the activity visible.
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

internal fun openHome(): MainActivity = homeController().get()

/** Clicks a drawer entry (the drawer left closed: Robolectric draws no frames to animate it) and lets the drawer's 300 ms close run. */
internal fun MainActivity.tapDrawer(id: Int) {
    supportFragmentManager.findFragmentById(R.id.drawerFragment)!!.view!!.findViewById<View>(id).performClick()
    // 400 ms covers the 300 ms close with 100 ms to spare, so the click's screen change has run by
    // the time this returns.
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400))
}

/** Opens the profile screen's option menu and taps its entry with that title. */
internal fun MainActivity.profileMenu(title: Int) {
    optionMenu.performClick()
    // Lets the popup open before its list is read.
    shadowOf(getMainLooper()).idle()
    val list = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ListView
    // Entries are matched by their shown text against the string resource; no match makes first
    // throw NoSuchElementException.
    val position = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == getString(title) }
    list.performItemClick(null, position, list.adapter.getItemId(position))
    shadowOf(getMainLooper()).idle()
}

internal fun MainActivity.shown() = supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!
/**
 * Throws for an implicit intent that has no component, so such intents are checked by action or
 * package instead.
 */
internal val Intent.screen get() = component!!.className

/** The next screen the activity started, once the stand-in answered. */
internal fun Activity.nextScreen(): Intent {
    var next: Intent? = null
    // Consumes the intent, so a second call waits for a newer start instead of returning the same
    // one.
    waitUntil { shadowOf(this).nextStartedActivity?.also { next = it } != null }
    return next!!
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun startBackend() {
        TestBackend.backend
    }

    @Test
    fun drawerShowsTheUserAndEveryEntryOpensItsScreen() {
        // The name passed here is what the drawer header must show.
        loggedIn("2797000001", "Rana Saleh")
        val home = openHome()
        val drawer = home.supportFragmentManager.findFragmentById(R.id.drawerFragment)!!.view!!
        assertEquals("Rana Saleh", drawer.text(R.id.nameTV))
        // The stored 10-digit mobile starting with 2 appears after +96, that is +962 followed by
        // the other nine digits.
        assertEquals("+962797000001", drawer.text(R.id.mobileTV))
        assertTrue(home.shown() is HomeFragment)

        for ((item, fragment, title) in listOf(Triple(R.id.scheduleItem, ScheduleFragment::class.java, R.string.schedule_a_wash),
                Triple(R.id.myOrders, OrdersFragment::class.java, R.string.my_orders), Triple(R.id.pricing, PricingFragment::class.java, R.string.pricing),
                Triple(R.id.accountItem, AccountFragment::class.java, R.string.my_profile), Triple(R.id.referItem, ReferEarnFragment::class.java, R.string.refer_earn),
                Triple(R.id.contactItem, ContactUsFragment::class.java, R.string.contact_us))) {
            // Each entry replaces the container fragment and sets the toolbar title to that
            // entry's string.
            home.tapDrawer(item)
            assertEquals(fragment, home.shown().javaClass)
            assertEquals(home.getString(title), home.titleTV.text.toString())
        }
        home.tapDrawer(R.id.offers)
        // Offers open the promo code screen as a viewer only, flagged by open_as_viewer.
        home.nextScreen().let { assertEquals(PromocodeActivity::class.java.name, it.screen); assertTrue(it.getBooleanExtra("open_as_viewer", false)) }
        home.tapDrawer(R.id.tutorialItem)
        // The tutorial is an implicit VIEW intent, so only its action is checked.
        assertEquals(Intent.ACTION_VIEW, home.nextScreen().action)
        for ((item, title, text) in listOf(Triple(R.id.privacyItem, R.string.privacy_policy, "Privacy policy"),
                Triple(R.id.termsItem, R.string.terms_and_conditions, "Terms and conditions"))) {
            home.tapDrawer(item)
            val browser = home.nextScreen()
            assertEquals(BrowserActivity::class.java.name, browser.screen)
            assertEquals(home.getString(title), browser.getStringExtra("title"))
            // The page body is read back from the session's intent data and checked by a phrase it
            // contains.
            assertTrue(SessionHandler(home).getIntentData().contains(text))
        }
        home.tapDrawer(R.id.logoutItem)
        // Stops at the confirmation dialog; the logout test presses its button.
        assertEquals(home.getString(R.string.do_you_want_to_logout), ShadowDialog.getLatestDialog().text(R.id.messageTV))
    }

    @Test
    fun homeButtonsOpenScheduleVideoAndWhatsAppAndBackReturnsHome() {
        loggedIn("2797000002")
        val home = openHome()
        val view = home.shown().view!!
        view.tap(R.id.fastWash)
        // Fast and scheduled washes open the same schedule screen and are told apart by the type
        // extra.
        home.nextScreen().let { assertEquals(ScheduleActivity::class.java.name, it.screen); assertEquals("fast", it.getStringExtra("type")) }
        view.tap(R.id.scheduledWash)
        assertEquals("normal", home.nextScreen().getStringExtra("type"))
        view.tap(R.id.playButton)
        assertEquals(Intent.ACTION_VIEW, home.nextScreen().action)
        view.tap(R.id.whatsAppOrder)
        // The order button's intent is aimed at a messaging app by package name.
        assertEquals("com.whatsapp", home.nextScreen().`package`)

        home.tapDrawer(R.id.pricing)
        // The first back from another section returns to the home fragment and its title instead
        // of leaving.
        home.onBackPressed()
        shadowOf(getMainLooper()).idle()
        assertTrue(home.shown() is HomeFragment)
        assertEquals(home.getString(R.string.ipurecare), home.titleTV.text.toString())
        assertFalse(home.isFinishing)
        home.onBackPressed()
        // A second back, already on home, finishes the activity.
        assertTrue(home.isFinishing)
    }

    @Test
    @Config(shadows = [FileImageDecoderShadow::class])
    fun profilePictureIsPickedCroppedUploadedAndShown() {
        val session = loggedIn("2797000021")
        val app = RuntimeEnvironment.getApplication()
        val picked = Uri.parse("content://com.example.gallery/images/7")
        // A 300 by 200 PNG is served for the picked uri. The supplier makes a fresh stream for
        // each open, so every read starts at the first byte.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(app.contentResolver).registerInputStreamSupplier(picked) { ByteArrayInputStream(png.toByteArray()) }
        val home = openHome()
        home.tapDrawer(R.id.accountItem)
        home.profileMenu(R.string.menu_update_image)

        val request = shadowOf(home).lastRequestedPermission
        // Choosing a picture first asks for storage read permission, and the test delivers the
        // result by hand.
        assertTrue(request.requestedPermissions.contains(Manifest.permission.READ_EXTERNAL_STORAGE))
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        val picker = shadowOf(home).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        // The document picker's answer carries the content uri as its data.
        shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(picked))

        val crop = shadowOf(home).nextStartedActivityForResult.intent
        assertEquals(ImageCropperActivity::class.java.name, crop.screen)
        // The cropper is built from the exact intent home started, so it works on the picked
        // image.
        val cropper = Robolectric.buildActivity(ImageCropperActivity::class.java, crop).setup().get()
        cropper.findViewById<View>(R.id.doneButton).performClick()
        // Done shows the success view; doneIV then sets the result that is handed back to home
        // below.
        assertEquals(View.VISIBLE, cropper.findViewById<View>(R.id.successContainer).visibility)
        cropper.findViewById<View>(R.id.doneIV).performClick()
        shadowOf(home).receiveResult(crop, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)

        // The upload runs off the main thread, so the test waits until the session holds the new
        // image URL.
        waitUntil { session.getUserImage().isNotEmpty() }
        assertTrue(session.getUserImage().startsWith(TestBackend.backend.baseUrl() + "uploads/"))
        // The URL is fetched to show that the backend really stores the file, more than 100 bytes
        // of it.
        assertTrue(URL(session.getUserImage()).openStream().use { it.readBytes() }.size > 100)
        // shown on the profile and in the drawer; Picasso hands its image over after a delay on its clock
        val shown = listOf(home.shown(), home.supportFragmentManager.findFragmentById(R.id.drawerFragment)!!)
            .map { it.view!!.findViewById<ImageView>(R.id.userIV) }
        // Each round advances the main looper's clock by 200 ms so that Picasso's delayed delivery
        // can land. Both the profile image and the drawer image must reach an intrinsic width of
        // 512.
        waitUntil { shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200)); shown.all { it.drawable?.intrinsicWidth == 512 } }
    }

    @Test
    fun referAndEarnShowsCopiesAndSharesTheCodeAndThePointsSheet() {
        // The code of the user logged in here is the one the friend signs up with.
        val code = loggedIn("2797000041").getReferralCode()
        // a friend signs up with the code, which earns its points
        val friend = mapOf("mobile" to "2797000042", "mail" to "", "type" to "normal", "location_id" to "", "referral_code" to code)
        // Registers in two posts like TestBackend.register, but with an empty mail and the
        // referral code, which that helper cannot pass.
        val otpId = TestBackend.post("register_otp", friend).getString("otp_id")
        TestBackend.post("register", friend + mapOf("name" to "Friend", "password" to "secret1", "otp_id" to otpId,
            "otp" to TestBackend.backend.lastOtp("2797000042")!!, "fcm_token" to ""))

        val home = openHome()
        home.tapDrawer(R.id.referItem)
        val view = home.shown().view!!
        assertEquals(code, view.text(R.id.referralCode))
        // The points text is the string resource formatted with 10.
        assertEquals(home.getString(R.string.you_get_10_points, 10), view.text(R.id.earnReferralPointTV))
        view.tap(R.id.copyTV)
        assertEquals(code, (home.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString())
        // Copying puts the code on the clipboard and confirms it with a toast.
        assertEquals(home.getString(R.string.copied), ShadowToast.getTextOfLatestToast())
        view.tap(R.id.inviteButton)
        val chooser = home.nextScreen()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The share text holds the code in single quotes, inside the intent the chooser wraps.
        assertTrue(chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.contains("'$code'"))

        view.tap(R.id.detailsTV)
        // The points sheet is a dialog shown once its data arrives, so the test waits until a
        // dialog with balanceTV exists.
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.balanceTV) != null }
        val sheet = ShadowDialog.getLatestDialog()
        assertTrue(sheet.isShowing)
        assertEquals("10", sheet.text(R.id.balanceTV))
        // The description is the string resource formatted with 50, 10 and 1 JD in that order.
        assertEquals(home.getString(R.string.redeem_desc, "50", "10", "1 JD"), sheet.text(R.id.redeemDescTV))
    }

    @Test
    fun contactUsShowsSupportAndNotificationsMarkNewOnesAndClearTheDot() {
        loggedIn("2797000043")
        val controller = homeController()
        val home = controller.get()
        home.tapDrawer(R.id.contactItem)
        val contact = home.shown().view!!
        // Each support field must show its exact text.
        assertEquals("PureCare Laundry, University Street, Irbid", contact.text(R.id.addressTV))
        assertEquals("962790000000", contact.text(R.id.supportNumberTV))
        assertEquals("support@purecare.example", contact.text(R.id.supportMailTV))

        // a pushed notification lights the dot once home is back in front
        home.tapDrawer(R.id.scheduleItem)
        // There is no dot before any push.
        assertEquals(View.GONE, home.notificIndicator.visibility)
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage(mapOf("msg_type" to "notification", "title" to "Hello", "content" to "News")))
        // The dot only changes on resume, so a pause and resume is what makes the pushed message
        // show.
        controller.pause().resume()
        assertEquals(View.VISIBLE, home.notificIndicator.visibility)

        fun viewNotifications(): List<Boolean> {
            home.optionMenu.performClick()
            val rv = Robolectric.buildActivity(NotificationsActivity::class.java, home.nextScreen()).setup().get()
                .findViewById<RecyclerView>(R.id.notificationsRV)
            waitUntil { rv.adapter!!.itemCount > 0 }
            // A manual measure and a 1000 by 2000 layout make the RecyclerView create child views
            // for the rows that fit. Only those rows are then read.
            rv.measure(0, 0); rv.layout(0, 0, 1000, 2000)
            assertEquals("Welcome to PureCare", rv.getChildAt(0).text(R.id.titleTV))
            return (0 until rv.childCount).map { rv.getChildAt(it).findViewById<View>(R.id.newIndicator).visibility == View.VISIBLE }
        }
        // Home is paused, as it would be behind the notifications screen.
        controller.pause()
        // A single notification, still marked new the first time it is viewed.
        assertEquals(listOf(true), viewNotifications())
        controller.resume()
        // Viewing the list cleared the flag, so home's dot goes away on resume.
        assertEquals(View.GONE, home.notificIndicator.visibility)
        // A second viewing shows the same row as no longer new.
        assertEquals(listOf(false), viewNotifications())
    }

    /** The activity went to the splash screen, shown as the sign-in of a logged-out user. */
    private fun assertBackAtSignIn(from: Activity) {
        // nextScreen consumes the start, so it must follow exactly one screen change.
        val splash = from.nextScreen()
        assertEquals(SplashActivity::class.java.name, splash.screen)
        assertTrue(from.isFinishing)
        assertFalse(SessionHandler(from).isUserLogged())
        val intro = Robolectric.buildActivity(SplashActivity::class.java, splash).setup().get()
        // A logged-out splash offers sign-in, so the button must be visible.
        assertEquals(View.VISIBLE, intro.findViewById<View>(R.id.signInButton).visibility)
    }

    @Test
    fun logoutClearsTheSessionAndReturnsToSignIn() {
        val token = loggedIn("2797000061").getSessionToken()
        val home = openHome()
        home.tapDrawer(R.id.logoutItem)
        // Confirms the dialog that the logout entry opened.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.successButton).performClick()
        assertBackAtSignIn(home)
        // The old token is now refused, so logout also ended the session on the server.
        assertEquals("session expired", TestBackend.post("get_config", mapOf(), token).getString("error"))
    }

    @Test
    fun noNetworkShowsTheOfflineNoticeAndAnExpiredSessionLeadsBackToLogIn() {
        val token = loggedIn("2797000062").getSessionToken()
        val home = openHome()
        val manager = home.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val online = manager.activeNetworkInfo
        // With a null active network, Context.isConnected reports false.
        shadowOf(manager).setActiveNetworkInfo(null)
        home.optionMenu.performClick()
        Robolectric.buildActivity(NotificationsActivity::class.java, home.nextScreen()).setup()
        // dialogMessage waits for the offline notice and closes it.
        assertTrue(dialogMessage().startsWith("Its looks like your internet connection is off"))
        // The saved network info is put back so later requests go out.
        shadowOf(manager).setActiveNetworkInfo(online)

        TestBackend.post("logout", mapOf(), token) // the session ends elsewhere
        home.tapDrawer(R.id.referItem)
        home.shown().view!!.tap(R.id.detailsTV)
        // Waits until the latest showing dialog has a visible title view before reading it.
        waitUntil { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<View>(R.id.titleTV)?.visibility == View.VISIBLE }
        assertEquals(home.getString(R.string.session_expired), ShadowDialog.getLatestDialog().text(R.id.titleTV))
        assertEquals(home.getString(R.string.session_expiry_message), dialogMessage())
        // After its button closes the expiry notice, the app must be logged out and back at
        // sign-in.
        assertBackAtSignIn(home)
    }
}
