/*
 * Shows available promocodes and special offers and, unless opened as a viewer, lets the user type
 * or tap a code and apply it to the payable amount. onCreate reads the intent extras that set the
 * mode, and loadResources builds the adapter with that mode and starts the fetch. The fetch
 * callback fills the adapter and toggles the empty state. Applying a code sends it with the amount
 * and, on success, hands the server's offer details back to the caller as the activity result,
 * then finishes.
 */
package com.jalvivia.purecare.promocodes

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.TextWatcher
import android.view.View

import com.jalvivia.purecare.BaseActivity
import com.jalvivia.purecare.R
import com.jalvivia.purecare.hide
import com.jalvivia.purecare.show
import com.jalvivia.purecare.volley.APIInteractionListener
import com.jalvivia.purecare.volley.APIManager
import com.jalsanix.widgets.AlertDialog
import kotlinx.android.synthetic.main.activity_promocode.*

import org.json.JSONObject
import com.jalvivia.purecare.volley.Urls

class PromocodeActivity : BaseActivity() {

    private lateinit var adapter: PromoRVAdapter
    private var openAsViewer = false
    private var payableAmount = 0F

    /**
     * Enables apply only for codes of at least two characters: "A" leaves the button disabled,
     * "AB" enables it. This also runs when onClickPromocode sets the text.
     */
    val textWatcher = object : TextWatcher {

        override fun afterTextChanged(s: Editable?) {
            applyButton.isEnabled = promocodeET.text.toString().length > 1
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {


        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_promocode)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar

        actionBar?.setDisplayHomeAsUpEnabled(true)

        // Without this extra the amount stays 0 and is later sent as "0.0".
        if(intent.hasExtra("payable_amount")){
            payableAmount = intent.getFloatExtra("payable_amount", 0F)
        }

        // Only the presence of this extra matters, not its value. Viewer mode hides the code entry
        // area and shows offer-specific titles and empty text.
        if(intent.hasExtra("open_as_viewer")){
            openAsViewer = true
            actionBar?.title = getString(R.string.offers)
            errorTV.text = getString(R.string.no_offers_for_you)
            promoContainer.hide()
            actionBar?.title = getString(R.string.offers)
        }else{
            actionBar?.title = getString(R.string.apply_procode)
            actionBar?.setHomeAsUpIndicator(R.drawable.ic_close_white)
        }
    }

    override fun loadResources() {
        super.loadResources()
        // Reads openAsViewer, so it relies on onCreate having already processed the intent.
        adapter = PromoRVAdapter(context, openAsViewer)
        promoCodesRV.layoutManager = LinearLayoutManager(context)
        promoCodesRV.adapter = adapter
        promocodeET.addTextChangedListener(textWatcher)
        // Starts disabled because the field is empty until the watcher sees two characters.
        applyButton.isEnabled = false
        getPromoCodes()
    }

    /**
     * Called by the adapter when a promocode card is tapped; filling the field lets the watcher
     * enable apply.
     */
    fun onClickPromocode(code:String){
        promocodeET.setText(code)
    }

    private fun getPromoCodes(){
        showProgress()

        // Stays null in picking mode, so the request carries no parameters; viewer mode adds
        // offers_needed=1.
        var params: HashMap<String, String>?  = null

        if(openAsViewer){
            params = HashMap()
            params["offers_needed"] = "1"
        }

        APIManager(this)
                .jsonObjectRequest(Urls.availablePromos, params,
                        object : APIInteractionListener {
                            override fun onCompleteTask(json: JSONObject?, error: String?) {
                                hideProgress()
                                // The return leaves onCompleteTask, so nothing is added to the
                                // list after an error.
                                error?.let {
                                    AlertDialog.create(context, it)
                                    return
                                }
                                json?.let {
                                    // Special offers are optional and are added first, so they
                                    // appear above the promocode offers. "offers" is read with
                                    // getJSONArray, which throws if that key is missing.
                                    if(it.has("special_offers")){
                                        val array = it.getJSONArray("special_offers")
                                        for (index in 0 until array.length()){
                                            val obj = array.getJSONObject(index)
                                            adapter.addItem(SpecialItem(obj))
                                        }
                                    }
                                    val array = it.getJSONArray("offers")
                                        for (index in 0 until array.length()){
                                            val obj = array.getJSONObject(index)
                                            adapter.addItem(OfferItem(obj))
                                        }
                                        // A single notify after all the adds, since addItem does
                                        // not notify.
                                        adapter.notifyDataSetChanged()
                                        checkForData()
                                }
                            }

                        })
    }

    private fun applyCoupon(couponCode:String){
        val params = HashMap<String, String>()
        params["promocode"] = couponCode
        // The Float is sent in its string form, e.g. 150.5F becomes "150.5".
        params["payable_amount"] = payableAmount.toString()

        showProgress()
        APIManager(this)
                .jsonObjectRequest(Urls.applyPromocode, params,
                        object : APIInteractionListener {
                            override fun onCompleteTask(json: JSONObject?, error: String?) {
                                hideProgress()
                                error?.let {
                                    AlertDialog.create(context, it)
                                    return
                                }
                                json?.let {
                                    val intent = Intent()
                                    // The caller receives offer_details as a JSON string under
                                    // coupon_details, with RESULT_OK.
                                    intent.putExtra("coupon_details", it.getJSONObject("offer_details").toString())
                                    setResult(Activity.RESULT_OK, intent)
                                    finish()
                                }
                            }

                        })
    }

    /**
     * Takes a View so it can serve as a click handler, and sends whatever text the field currently
     * holds.
     */
    fun onApplyCoupon(v: View){
        applyCoupon(promocodeET.text.toString())
    }


    private fun checkForData(){
        // Counts both item kinds, so the empty view shows only when the response had neither.
        if(adapter.itemCount > 0){
            emptyContainer.hide()
        }else{
            emptyContainer.show()
        }
    }

}
