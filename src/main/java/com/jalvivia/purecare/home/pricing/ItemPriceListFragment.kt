package com.jalvivia.purecare.home.pricing

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.jalvivia.purecare.BaseFragment
import com.jalvivia.purecare.Item
import com.jalvivia.purecare.R
import com.jalvivia.purecare.hide
import org.json.JSONArray

private const val ARG_PARAM1 = "param1"

/**
 * A simple [Fragment] subclass.
 * Use the [ItemPriceListFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class ItemPriceListFragment : BaseFragment() {
    private var itemsJSON: JSONArray? = null
    private lateinit var adapter: PricingRVAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // A JSONArray cannot go into a Bundle, so the items arrive as a JSON string and are
            // parsed here. This also rebuilds the list when the fragment is recreated from its
            // arguments.
            itemsJSON = JSONArray(it.getString(ARG_PARAM1))
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_item_list, container, false)
    }

    override fun loadResources() {
        super.loadResources()
        // The error text is hidden even when the list ends up empty.
        val errorTV = view!!.findViewById<TextView>(R.id.errorTV)
        errorTV.hide()

        adapter = PricingRVAdapter(context!!,getLanguage())
        view!!.findViewById<RecyclerView>(R.id.itemListRV).layoutManager = LinearLayoutManager(context)
        view!!.findViewById<RecyclerView>(R.id.itemListRV).adapter = adapter

        // With no arguments, itemsJSON stays null and the list stays empty.
        itemsJSON?.let {
            for (i in 0 until it.length()){
                val itemJSON = it.getJSONObject(i)
                val item = Item(itemJSON)
                adapter.addItem(item)
            }
        }
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param itemsJSON items JSON.
         * @return A new instance of fragment ItemPriceListFragment.
         */
        @JvmStatic
        fun newInstance(itemsJSON: JSONArray = JSONArray()) = ItemPriceListFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_PARAM1, itemsJSON.toString())
            }
        }
    }
}
