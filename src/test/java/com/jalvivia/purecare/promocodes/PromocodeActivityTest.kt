/*
 * Robolectric tests of the promo code screen in its two roles. Picked from the basket, it checks a
 * code, and the discount flows into the basket total and the order summary. Opened from the
 * drawer, it is a list of offers only. basketWithCoat builds the same one-coat basket for each
 * basket test, checkoutDiscount reads the discount one step further on, and referral points are
 * earned by registering other accounts straight through TestBackend.
 */
package com.jalvivia.purecare.promocodes

import android.support.v7.widget.RecyclerView
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.jalvivia.purecare.R
import com.jalvivia.purecare.SessionHandler
import com.jalvivia.purecare.TestBackend
import com.jalvivia.purecare.basket.BasketActivity
import com.jalvivia.purecare.home.MainActivity
import com.jalvivia.purecare.orderSummary.*
import com.jalvivia.purecare.purchase.PurchaseActivity
import com.jalvivia.purecare.tap
import com.jalvivia.purecare.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class PromocodeActivityTest {

    @Before
    fun startBackend() {
        TestBackend.backend
    }

    /** A normal order's basket with one coat: 4.50 JD, delivery 1.00 JD. */
    private fun basketWithCoat(home: MainActivity): BasketActivity {
        val chooser = home.scheduleToChooser(R.id.scheduledWash)
        chooser.tap(R.id.nextButton)
        val purchase = chooser.settled().next(PurchaseActivity::class.java).settled()
        purchase.openTab(2)
        purchase.addOne(1)
        purchase.tap(R.id.nextIV)
        return purchase.next(BasketActivity::class.java).settled()
    }

    private fun BasketActivity.discount() = findViewById<RecyclerView>(R.id.basketRV).row(2).amount(R.id.discountTV)

    /** The discount of the stand-in's checkout, on the order summary. */
    private fun BasketActivity.checkoutDiscount(): String {
        // Taps Next and leaves the basket for the order summary, so a test calls this last.
        tap(R.id.nextIV)
        return next(OrderSummaryActivity::class.java).settled().text(R.id.discountTV)
    }

    @Test
    fun offerTappedAndAppliedUnknownCodeRefused() {
        val basket = basketWithCoat(loggedInHome())
        assertEquals(View.GONE, basket.findViewById<View>(R.id.promoDescTV).visibility)   // no referral points
        basket.tap(R.id.promoTV)
        val promo = basket.nextForResult(PromocodeActivity::class.java).settled()
        val offers = promo.findViewById<RecyclerView>(R.id.promoCodesRV)
        // Only two offers are listed in basket mode, while the drawer test below expects three.
        assertEquals(2, offers.adapter!!.itemCount)

        promo.findViewById<EditText>(R.id.promocodeET).setText("NOPE10")
        promo.tap(R.id.applyButton)
        promo.settled()
        // An unknown code is answered with a message dialog, and the screen stays open for another
        // try.
        assertEquals("Invalid promo code", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.messageTV).text.toString())
        assertFalse(promo.isFinishing)

        // In basket mode, tapping an offer copies its code into the field; the drawer test expects
        // the opposite.
        offers.row(0).performClick()
        assertEquals("WELCOME10", promo.findViewById<EditText>(R.id.promocodeET).text.toString())
        promo.tap(R.id.applyButton)
        promo.settled()
        // Hands the finished promo screen's result back to the basket, which started it for a
        // result.
        basket.receive(promo)
        assertEquals("WELCOME10", basket.text(R.id.promoTV))
        // 0.55 is a tenth of the 5.50 subtotal, which is the 4.50 coat plus 1.00 delivery.
        assertEquals("You save 0.55 JD with WELCOME10", basket.text(R.id.promoDescTV))
        assertEquals(0.55f, basket.discount(), 0.001f)
        // 4.95 × 1.05 = 5.1975, so the total is compared unrounded, within 0.001.
        assertEquals(5.1975f, basket.window.decorView.amount(R.id.totalPriceTV), 0.001f)   // (5.50 - 0.55) + 5% VAT
        assertEquals("0.55 JD", basket.checkoutDiscount())
    }

    @Test
    fun referralPointsRedeemedOnceTheMinimumIsReached() {
        val home = loggedInHome()
        repeat(5) { signUpReferredBy(SessionHandler(home).getReferralCode()) }   // 5 x 10 points: the minimum
        val basket = basketWithCoat(home)
        val desc = basket.findViewById<TextView>(R.id.promoDescTV)
        // Next, the single ClickableSpan's onClick is called directly, since performClick on the
        // TextView would not reach a span.
        assertEquals("You have 50 referral points. Redeem Now", desc.text.toString())
        (desc.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java).single().onClick(desc) }
        // Redeeming 50 points replaces the offer text; the discount reads 5.0 here and 5.00 JD on
        // the summary.
        assertEquals("You got a discount of 5.0 JD", desc.text.toString())
        assertEquals(5.0f, basket.discount(), 0.001f)
        assertEquals("5.00 JD", basket.checkoutDiscount())
    }

    @Test
    fun drawerOpensOffersAsViewer() {
        val home = loggedInHome()
        home.openDrawer()
        home.tap(R.id.offers)
        val offers = home.next(PromocodeActivity::class.java).settled()
        // Opened from the drawer, the screen has no code entry.
        assertEquals(View.GONE, offers.findViewById<View>(R.id.promoContainer).visibility)
        val list = offers.findViewById<RecyclerView>(R.id.promoCodesRV)
        assertEquals(3, list.adapter!!.itemCount)
        assertEquals("Free ironing on Fridays", list.row(0).text(R.id.infoTV))
        assertEquals("Shirts ironed free with every wash on Fridays.", list.row(0).text(R.id.contentTV))
        assertEquals("PROMOCODE: WELCOME10", list.row(1).text(R.id.codeTV))
        list.row(1).performClick()
        // Here, a tap on an offer fills in nothing and keeps the screen open, unlike in basket
        // mode.
        assertEquals("", offers.findViewById<EditText>(R.id.promocodeET).text.toString())
        assertFalse(offers.isFinishing)
    }

    /** Signs up another account with this referral code, which earns the code's owner points. */
    private fun signUpReferredBy(code: String) {
        // 278 followed by a random seven-digit number gives a fresh ten-digit mobile for each
        // sign-up.
        val mobile = "278" + Random.nextInt(1000000, 9999999)
        val form = mapOf("mobile" to mobile, "mail" to "$mobile@mail.test", "type" to "normal", "location_id" to "", "referral_code" to code)
        // Registration takes two calls: register_otp returns an otp_id, and register needs that id
        // together with the code lastOtp reads for the mobile.
        val otpId = TestBackend.post("register_otp", form).getString("otp_id")
        TestBackend.post("register", form + mapOf("name" to "Friend", "password" to "secret1", "otp_id" to otpId,
            "otp" to TestBackend.backend.lastOtp(mobile), "fcm_token" to ""))
    }
}
