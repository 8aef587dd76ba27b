/*
 * Shows orders as two swipeable pages under Active and All tabs. loadResources builds the tabs,
 * attaches a FragmentPagerAdapter to the ViewPager and links tab selection and paging both ways.
 * It then requests the order history. The callback adds one OrderListFragment from the active
 * array and then one from the completed array, so page 0 matches the Active tab and page 1 matches
 * All. pagerAdapter must be set before the request, because the callback uses it.
 */
package com.jalvivia.purecare.home.orders

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.jalvivia.purecare.BaseFragment
import com.jalvivia.purecare.R
import com.jalvivia.purecare.splash.FragmentPagerAdapter
import com.jalvivia.purecare.volley.APIInteractionListener
import com.jalvivia.purecare.volley.APIManager
import com.jalsanix.widgets.AlertDialog

import org.json.JSONObject
import com.jalvivia.purecare.volley.Urls


class OrdersFragment : BaseFragment() {

    private var param1: String? = null
    private var param2: String? = null
    private lateinit var pagerAdapter: FragmentPagerAdapter;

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
        return inflater.inflate(R.layout.fragment_orders, container, false)
    }

    override fun loadResources() {
        super.loadResources()

        // Pages are held by the hosting activity's fragment manager. The adapter stays empty until
        // the history response arrives.
        pagerAdapter = FragmentPagerAdapter(baseActivity!!.supportFragmentManager)
        view!!.findViewById<ViewPager>(R.id.ordersVP).adapter = pagerAdapter
        val categoryTabs = view!!.findViewById<TabLayout>(R.id.categoryTabs)
        // Tab order matters: index 0 (Active) and index 1 (All) match the order in which
        // getOrderHist adds pages.
        categoryTabs.addTab(createTab(categoryTabs.context.getString(R.string.active_order)))
        categoryTabs.addTab(createTab(categoryTabs.context.getString(R.string.all_order)))

        // Swiping the pager updates the selected tab, and the tab listener below moves the pager
        // when a tab is tapped.
        view!!.findViewById<ViewPager>(R.id.ordersVP)
            .addOnPageChangeListener(
                TabLayout.TabLayoutOnPageChangeListener(
                    view!!.findViewById(
                        R.id.categoryTabs
                    )
                )
            )

        view!!.findViewById<TabLayout>(R.id.categoryTabs).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                if (tab != null) {
                    view!!.findViewById<ViewPager>(
                        R.id.ordersVP
                    ).currentItem = tab.position
                }
            }
        })

        getOrderHist()
    }

    /**
     * Builds a tab whose custom view is a TextView inflated from custom_tab_view. The caller adds
     * the tab to the TabLayout.
     */
    private fun createTab(title: String): TabLayout.Tab {

        val newTab = view!!.findViewById<TabLayout>(R.id.categoryTabs).newTab()
        val tabView = LayoutInflater.from(requireContext()).inflate(
            R.layout.custom_tab_view,
            null
        ) as TextView
        tabView.text = title
        newTab.apply {
            customView = tabView
        }

        return newTab
    }


    /**
     * Requests the first 20 orders of both kinds, using offset 0 and limit 20. The progress
     * indicator is hidden on both paths. An error shows a dialog and returns before any page is
     * added.
     */
    private fun getOrderHist() {
        var param = HashMap<String, String>();
        param.put("type", "both");
        param.put("offset", "0");
        param.put("limit", "20");
        showProgress();
        APIManager(context!!).jsonObjectRequest(
            Urls.orderHistory,
            param,
            object : APIInteractionListener {
                override fun onCompleteTask(response: JSONObject?, error: String?) {
                    hideProgress();

                    error?.let {
                        AlertDialog.create(context!!, error);
                        return;
                    };

                    response?.let {
                        // getJSONObject and getJSONArray throw JSONException when a key is absent.
                        // The response therefore needs an orders object holding both an active and
                        // a completed array.
                        it.getJSONObject("orders").run {
                            getJSONArray("active").run {
                                pagerAdapter.addFragment(OrderListFragment.newInstance(this,"active"))
                            }
                            getJSONArray("completed").run {
                                pagerAdapter.addFragment(OrderListFragment.newInstance(this,"completed"))
                            }
                        }

                        // Tells the ViewPager that pages were added, so it creates and shows them.
                        pagerAdapter.notifyDataSetChanged()
                    }
                }
            })
    }


    companion object {
        @JvmStatic
        fun newInstance(param1: String = "", param2: String = "") =
            OrdersFragment().apply {
                // Arguments survive fragment recreation and are read back in onCreate. Unpassed
                // values default to empty strings.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
