/*
 * Shows a pricing screen with a horizontal row of services above a ViewPager that holds one
 * price-list page per service, all filled from one product-list request. loadResources sets up
 * both adapters and links them, so tapping a service moves the ViewPager and swiping selects the
 * matching service; it then calls getItems. getItems parses the response's "services" object. For
 * each service with a non-empty "items" array, it adds one ServiceItem and one
 * ItemPriceListFragment in the same loop pass, so service index and page index stay aligned.
 */
package com.jalvivia.purecare.home.pricing

import android.os.Bundle
import android.support.v4.view.ViewPager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.jalvivia.purecare.BaseFragment
import com.jalvivia.purecare.R
import com.jalvivia.purecare.purchase.ServiceInteractionListener
import com.jalvivia.purecare.purchase.ServiceItem
import com.jalvivia.purecare.purchase.ServicesRVAdapter
import com.jalvivia.purecare.splash.FragmentPagerAdapter
import com.jalvivia.purecare.volley.APIInteractionListener
import com.jalvivia.purecare.volley.APIManager
import com.jalsanix.widgets.AlertDialog
import org.json.JSONObject
import com.jalvivia.purecare.volley.Urls

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [PricingFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class PricingFragment : BaseFragment() {
    private var param1: String? = null
    private var param2: String? = null
    /**
     * Both lateinit adapters are assigned in loadResources; reading them earlier, including from
     * the getItems callback, throws UninitializedPropertyAccessException.
     */
    private lateinit var serviceAdapter: ServicesRVAdapter
    private lateinit var pagerAdapter: FragmentPagerAdapter


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_pricing, container, false)
    }

    override fun loadResources() {
        super.loadResources()
        // Passes a tapped service position straight to the ViewPager, relying on service index i
        // matching page index i.
        val interactionListener = object : ServiceInteractionListener {
            override fun onSelectService(position: Int) {
                view!!.findViewById<ViewPager>(R.id.purchaseVP).setCurrentItem(position,true)
            }

        }
        serviceAdapter = ServicesRVAdapter(context!!, interactionListener)
        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation= LinearLayoutManager.HORIZONTAL
        view!!.findViewById<RecyclerView>(R.id.serviceRV).layoutManager = layoutManager
        view!!.findViewById<RecyclerView>(R.id.serviceRV).adapter = serviceAdapter

        // Pages are managed through the hosting activity's fragment manager, so baseActivity must
        // be non-null here.
        pagerAdapter = FragmentPagerAdapter(baseActivity!!.supportFragmentManager)
        view!!.findViewById<ViewPager>(R.id.purchaseVP).adapter = pagerAdapter
        view!!.findViewById<ViewPager>(R.id.purchaseVP).addOnPageChangeListener(object: ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // Keeps the highlighted service in step with the page after a swipe or a
            // setCurrentItem call.
            override fun onPageSelected(position: Int) {
                serviceAdapter.setSelection(position)
            }

        })
        // Runs last because its callback writes to both adapters, which must already exist.
        getItems()

    }

    private fun getItems() {
        showProgress()
        val apiManager = APIManager(context!!)
        apiManager.jsonObjectRequest(Urls.getProductList, null, object : APIInteractionListener{
            override fun onCompleteTask(json: JSONObject?, error: String?) {
                // Progress is hidden before branching, so it is cleared on both the error and
                // success paths.
                hideProgress()
                if (error != null){
                    // An error is only shown in a dialog and nothing is added; a null json without
                    // an error also leaves both lists empty.
                    AlertDialog.create(context!!,error)
                    return
                }
                if (json != null){
                    // getJSONObject and getJSONArray throw JSONException if "services" or a
                    // service's "items" is missing.
                    val servicesJSON = json.getJSONObject("services")
                    val keys = servicesJSON.keys()
                    // i counts only services that were added, so the first service that has items
                    // is the one selected: with A (0 items), B (3) and C (2), B becomes index 0
                    // and is selected, and C becomes index 1.
                    var i = 0
                    while (keys.hasNext()){
                        val serviceJSON = servicesJSON.getJSONObject(keys.next())
                        val itemsJSON = serviceJSON.getJSONArray("items")
                        // Only services that have items get a tab and a price page
                        if (itemsJSON.length() > 0){
                            // The array is dropped from the service JSON before the ServiceItem is
                            // built; the local itemsJSON still refers to it and is serialized into
                            // the page's arguments below.
                            serviceJSON.remove("items")
                            val serviceItem = ServiceItem(serviceJSON)
                            if (i == 0){
                                serviceItem.isSelected = true
                            }
                            serviceAdapter.addItem(serviceItem)

                            pagerAdapter.addFragment(ItemPriceListFragment.newInstance(itemsJSON))
                            i += 1
                        }
                    }
                    // Both adapters are refreshed once, after every service has been added.
                    serviceAdapter.notifyDataSetChanged()
                    pagerAdapter.notifyDataSetChanged()
                }
            }
        })
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment PricingFragment.
         */
        @JvmStatic
        fun newInstance(param1: String = "", param2: String = "") =
            PricingFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
