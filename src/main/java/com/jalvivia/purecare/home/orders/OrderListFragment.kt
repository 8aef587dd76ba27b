/*
 * Shows one type of order as a list that can be paged and refreshed by pulling down, and lets the
 * user edit or cancel each order. newInstance stores a first page of orders and a type in the
 * arguments, onCreate parses them back, and loadResources puts that page into the adapter. If that
 * first page is full, scrolling to the end calls getOrderHist for more. The fields offset,
 * isInThread, isLoadComplete and requestCount are shared by paging and refresh to keep requests in
 * order. Edits go out to another screen and return through onActivityResult to updateOrder, while
 * a cancel goes to cancelOrder; both act on the stored selectedOrderItem and selectedItemPosition.
 */
package com.jalvivia.purecare.home.orders

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import com.jalvivia.purecare.BaseFragment
import com.jalvivia.purecare.Config
import com.jalvivia.purecare.R
import com.jalvivia.purecare.hide
import com.jalvivia.purecare.show
import com.jalvivia.purecare.address.addressList.AddressListActivity
import com.jalvivia.purecare.purchase.PurchaseActivity
import com.jalvivia.purecare.volley.APIInteractionListener
import com.jalvivia.purecare.volley.APIManager
import com.jalsanix.widgets.AlertDialog

import org.json.JSONArray
import org.json.JSONObject
import com.jalvivia.purecare.volley.Urls

/**
 * Keys under which newInstance stores the serialized orders array and the type, read back in
 * onCreate.
 */
internal const val ARG_PARAM1 = "param1"
internal const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [OrderListFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class OrderListFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener,
    OrderRVAdapter.OrderInteractionListener {
    /**
     * The first page, parsed in onCreate; loadResources dereferences it with !!, so the fragment
     * must be built through newInstance.
     */
    private var initialData: JSONArray? = null
    /**
     * The type is sent as the "type" request parameter, and only "active" swaps the empty-list
     * text in checkForData.
     */
    private var type: String = "active"
    /**
     * Set while a page request is in flight; the scroll listener returns early while it is set, so
     * a burst of scroll events sends only one request.
     */
    private var isInThread: Boolean = false
    /**
     * Index of the first order of the next page request: 0, 20, 40 and so on with limit 20.
     */
    private var offset = 0
    private val limit = 20
    /**
     * Stops scroll paging once a page shorter than limit arrives, or at once when the first page
     * is shorter than limit; onRefresh clears it.
     */
    private var isLoadComplete = false
    /**
     * Counts the list requests; only the reply to the latest one is used.
     */
    private var requestCount = 0
    lateinit var adapter: OrderRVAdapter
    /**
     * Tells onActivityResult whether the picked address replaces the pickup or the delivery
     * address.
     */
    private var isPickUpSelection: Boolean = false
    private var selectedOrderItem: OrderItem? = null
    /**
     * -1 means no row is selected; updateOrder skips the row replacement in that case.
     */
    var selectedItemPosition:Int = -1


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            initialData = JSONArray(it.getString(ARG_PARAM1))
            type = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_order_list, container, false)
    }

    override fun loadResources() {
        super.loadResources()
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener(this)
        adapter = OrderRVAdapter(context!!, this)
        // The initial orders go into the adapter before it is attached, so no notify call is
        // needed here.
        for (i in 0 until initialData!!.length()) {
            adapter.addItem(OrderItem(initialData!!.getJSONObject(i)))
        }
        checkForData()
        requireView().findViewById<RecyclerView>(R.id.ordersRV).layoutManager =
            LinearLayoutManager(context)

        requireView().findViewById<RecyclerView>(R.id.ordersRV).adapter = adapter

        // Only a full first page can have more pages behind it; with 15 orders and limit 20, no
        // scroll listener is added and the list is marked complete.
        if (adapter.itemCount >= limit)
            requireView().findViewById<RecyclerView>(R.id.ordersRV).addOnScrollListener(object :
                RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)

                    if (isLoadComplete || isInThread)
                        return

                    val layoutManager = recyclerView.layoutManager

                    val countItem = layoutManager!!.getItemCount()
                    // Position just past the last visible row; for example, first visible row 12
                    // with 8 rows shown in a list of 20 gives 20 >= 20, so the next page is
                    // requested.
                    val lastItem =
                        (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() + layoutManager.getChildCount()

                    val isLastItem = lastItem >= countItem
                    if (isLastItem) {
                        // The offset moves forward before the request is sent, and back if it fails.
                        offset += limit
                        getOrderHist()
                    }
                }
            })
        else
            isLoadComplete = true
    }

    /**
     * Shows the error view when the adapter is empty and hides it otherwise; for types other than
     * "active", errorTV keeps the text it already has.
     */
    fun checkForData() {
        if (adapter.itemCount == 0) {
            if (type == "active")
                requireView().findViewById<TextView>(R.id.errorTV).text =
                    getString(R.string.no_active_order_found)

            requireView().findViewById<ConstraintLayout>(R.id.errorView).show()
        } else {
            requireView().findViewById<ConstraintLayout>(R.id.errorView).hide()
        }
    }

    private fun getOrderHist() {
        isInThread = true
        // The request number is captured in the callback so that a reply can be checked against
        // the latest request.
        val request = ++requestCount
        val params = HashMap<String, String>()
        params["type"] = type
        params["offset"] = offset.toString()
        params["limit"] = limit.toString()
        // During a pull-to-refresh the swipe spinner shows progress, so the progress dialog is
        // skipped.
        if (!requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing)
            showProgress()
        APIManager(context!!).jsonObjectRequest(
            Urls.orderHistory,
            params,
            object : APIInteractionListener {
                override fun onCompleteTask(json: JSONObject?, error: String?) {
                    // A page reply that a refresh has overtaken, or one that comes after the user
                    // left the screen, is dropped; only its progress dialog is closed.
                    if (request != requestCount || view == null) {
                        hideProgress()
                        return
                    }
                    // A showing spinner means this reply answers a refresh starting at offset 0,
                    // so the old rows are cleared before the new first page is added.
                    val wasRefreshing = requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing
                    if (!wasRefreshing)
                        hideProgress()
                    else {
                        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing =
                            false
                        adapter.clear()
                    }
                    if (error != null) {
                        if (wasRefreshing)
                            // After a failed refresh the rows were already cleared, so the adapter
                            // is told to redraw the emptied list.
                            adapter.notifyDataSetChanged()
                        // A failed next page is asked for again on the next scroll.
                        else
                            offset -= limit
                        AlertDialog.create(context!!, error)
                        isInThread = false
                    } else if (json != null) {
                        val jsonArray = json.getJSONArray("orders")
                        for (i in 0 until jsonArray.length()) {
                            adapter.addItem(OrderItem(jsonArray.getJSONObject(i)))
                        }
                        adapter.notifyDataSetChanged()

                        // A short page means the server has no more; for example, 7 orders with
                        // limit 20 ends paging.
                        if (jsonArray.length() < limit)
                            isLoadComplete = true

                        checkForData()
                        isInThread = false
                    }
                }
            })
    }

    /**
     * Resets paging to the first page; the requestCount increment in getOrderHist makes any reply
     * to a page request still in flight stale.
     */
    override fun onRefresh() {
        isLoadComplete = false
        isInThread = false
        offset = 0
        getOrderHist()
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param type Order list type.
         * @return A new instance of fragment OrderListFragment.
         */
        @JvmStatic
        fun newInstance(param1: JSONArray, type: String) =
            OrderListFragment().apply {
                // A Bundle cannot hold a JSONArray, so the array travels as its string form and is
                // parsed again in onCreate.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1.toString())
                    putString(ARG_PARAM2, type)
                }
            }
    }

    /**
     * Records the order and its row first, because the result comes back later in
     * onActivityResult. Choices 0 and 1 both open the address picker and differ only in
     * isPickUpSelection; choice 2 opens PurchaseActivity in edit mode under request code 102.
     */
    override fun onClickEditOrder(orderItem: OrderItem,position:Int) {
        selectedOrderItem = orderItem
        selectedItemPosition = position
        val items = arrayOf(
            getString(R.string.change_pickup_address),
            getString(R.string.change_delivery_address),
            getString(R.string.change_items)
        )
        val builder = android.support.v7.app.AlertDialog.Builder(context!!)
        builder.setItems(items, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                when (which) {
                    0 -> {
                        isPickUpSelection = true
                        openAddressChooser()
                    }
                    1 -> {
                        isPickUpSelection = false
                        openAddressChooser()
                    }
                    2 -> {
                        // The cart and delivery charge are handed over through sessionHandler, and
                        // request code 102 in onActivityResult reads the edited cart back with
                        // getCartJSON.
                        sessionHandler.setIntentData(orderItem.cartJSON.toString())
                        sessionHandler.setDeliveryCharge(orderItem.deliveryCharge)
                        val i = Intent(context, PurchaseActivity::class.java)
                        i.putExtra("is_order_edit", true)
                        i.putExtra("discount", orderItem.discount)
                        startActivityForResult(i,102)
                    }
                }
            }
        }
        )
        builder.show()

    }

    /**
     * The selection is stored only when the user confirms with yes; the no button has a null
     * action and changes nothing.
     */
    override fun onClickCancelOrder(orderItem: OrderItem,position: Int) {
        AlertDialog(context!!).setMessage(
            getString(R.string.cancel_confirmation_msg),
            getString(R.string.cancel_order)
        ).setAction(
            object : View.OnClickListener {
                override fun onClick(view: View?) {
                    selectedItemPosition = position
                    selectedOrderItem = orderItem
                    cancelOrder()
                }
            },
            getString(R.string.yes)
        ).setFailureAction(
            null,
            getString(R.string.no)
        ).show()
    }

    private fun openAddressChooser() {
        val i = Intent(context!!, AddressListActivity::class.java)
        i.putExtra("open_as_picker", true)
        // Request code 101 is matched in onActivityResult to build an address edit.
        startActivityForResult(i, 101)
    }

    /**
     * Both branches send the order id together with edit_field, which names the part that changed:
     * pickup_address, delivery_address or items. Other request codes and results that are not
     * RESULT_OK send nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            if (data == null || selectedOrderItem == null)
                return

            // The picker returns the chosen address as a JSON string extra, which is put back
            // under the key that edit_field names.
            val address = JSONObject(data.getStringExtra("address"))
            val json = JSONObject()
            json.put("order_id", selectedOrderItem!!.orderId)
            if (isPickUpSelection) {
                json.put("edit_field", "pickup_address")
                json.put("pickup_address", address)
            } else {
                json.put("edit_field", "delivery_address")
                json.put("delivery_address", address)
            }
            Config.logMessage("Order edited : $json")
            updateOrder(json)
        } else if (requestCode == 102 && resultCode ==Activity.RESULT_OK){
            val json = JSONObject()
            json.put("order_id", selectedOrderItem!!.orderId)
            json.put("cart_items",sessionHandler.getCartJSON())
            json.put("edit_field", "items")
            updateOrder(json)
        }

    }

    /**
     * On success, the server's order_details replace the row at selectedItemPosition, so the list
     * shows the stored state rather than the local edit.
     */
    private fun updateOrder(json: JSONObject) {
        showProgress()
        APIManager(context!!).jsonObjectRequest(
            Urls.update_order,
            json,
            object : APIInteractionListener {
                override fun onCompleteTask(json: JSONObject?, error: String?) {
                    hideProgress()
                    if (error != null) {
                        AlertDialog.create(context!!, error)
                    } else if (json != null) {
                        Toast.makeText(context,getString(R.string.details_updated),Toast.LENGTH_SHORT).show()
                        val jsonOrder = json.getJSONObject("order_details")
                        val orderItem = OrderItem(jsonOrder)
                        if(selectedItemPosition!=-1)
                            adapter.replaceItem(orderItem,selectedItemPosition)
                    }

                }
            })
    }

    /**
     * Sends only the order id; the row is removed when the user taps the success dialog, not when
     * the reply arrives.
     */
    private fun cancelOrder() {
        val params: HashMap<String, String> =
            HashMap<String, String>()

        params["order_id"] = selectedOrderItem!!.orderId
        showProgress()

        APIManager(context!!).jsonObjectRequest(
            Urls.cancel_order,
            params,
            object : APIInteractionListener {
                override fun onCompleteTask(json: JSONObject?, error: String?) {

                    hideProgress()

                    if (error != null) {
                        AlertDialog.create(
                            context!!,
                            error
                        )
                    } else if (json != null) {

                        AlertDialog.create(
                            context!!,
                            getString(R.string.order_canceled_status),
                            object : View.OnClickListener {
                                override fun onClick(view: View?) {
                                    adapter.removeItemAt(selectedItemPosition)
                                    // Removing the last row makes the list empty, so checkForData
                                    // then shows the error view.
                                    checkForData()
                                }
                            }
                        )
                    }
                }
            })
    }
}
