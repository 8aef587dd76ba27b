/*
 * Shows a searchable list of purchasable items parsed from a JSON array passed in the fragment
 * arguments. Quantities for some items come from a JSON object keyed by item id. onCreate reads
 * both arguments, loadResources builds an ItemsRVAdapter and fills dataList once, and search
 * switches the adapter between dataList and a filtered searchList. The listener on the fragment is
 * handed to the adapter both when it is assigned and when the adapter is created, so either order
 * of these two steps works.
 */
package com.jalvivia.purecare.purchase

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
import com.jalvivia.purecare.show
import org.json.JSONArray
import org.json.JSONObject

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class ItemListFragment : BaseFragment() {

    private var itemsJSON: JSONArray? = null
    /**
     * Maps item id to quantity; with an empty object no item gets a preset quantity.
     */
    private var editOrderCartItems: JSONObject = JSONObject()

    private var adapter: ItemsRVAdapter? = null
    var listener: ItemInteractionListener? = null
        set(value) {
            adapter?.listener = value
            field = value
        }

    private val dataList = ArrayList<Item>()
    private val searchList = ArrayList<Item>()

    var searchKey = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            itemsJSON = JSONArray(it.getString(ARG_PARAM1))
            editOrderCartItems = JSONObject(it.getString(ARG_PARAM2))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_item_list, container, false)
    }

    /**
     * The views are looked up through view!!, so this needs the fragment's view to exist already.
     */
    override fun loadResources() {
        super.loadResources()

        view!!.findViewById<TextView>(R.id.errorTV).hide()
        adapter = ItemsRVAdapter(context!!, getLanguage())
        adapter?.listener = listener
        view!!.findViewById<RecyclerView>(R.id.itemListRV).layoutManager = LinearLayoutManager(context)
        view!!.findViewById<RecyclerView>(R.id.itemListRV).adapter = adapter

        itemsJSON?.let {
            // Items were already parsed earlier; just rebind them
            if (dataList.isNotEmpty()) {
                adapter?.setData(dataList)
                return
            }
            for (idx in 0 until it.length()) {
                val itemJSON = it.getJSONObject(idx)
                val item = Item(itemJSON)
                // Only items whose id is a key here get a quantity, read with getInt; for example
                // {"12": 3} gives the item with id "12" a quantity of 3.
                if (editOrderCartItems.has(item.getId())) {
                    item.quantity = editOrderCartItems.getInt(item.getId())
                    item.clearQuantity()
                }
                dataList.add(item)
            }
            adapter?.setData(dataList)
        }
    }

    /**
     * Filters dataList by the current searchKey, which callers set before calling this; an empty
     * key shows the full list again.
     */
    fun search() {
        view!!.findViewById<TextView>(R.id.errorTV).hide()
        if (searchKey.isEmpty()) {
            adapter?.setData(dataList)
        } else {
            // The adapter keeps searchList by reference, so it is cleared and refilled in place on
            // every search.
            searchList.clear()
            for (item in dataList) {
                if (item.searchInName(searchKey)) {
                    searchList.add(item)
                }
            }

            adapter?.setData(searchList)
            // The error text shows only when a non-empty key matches no item.
            if (searchList.size == 0) view!!.findViewById<TextView>(R.id.errorTV).show()
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(itemsJSON: JSONArray = JSONArray(), cartItems: JSONObject = JSONObject()) = ItemListFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_PARAM1, itemsJSON.toString())
                putString(ARG_PARAM2, cartItems.toString())
            }
        }
    }
}
