/*
 * Lets the user pick pickup and delivery dates and time slots for an order, then moves on to
 * address selection. Each of the four TextViews keeps its chosen value in its tag, while its text
 * shows the readable form. Date tags hold yyyy-MM-dd strings and slot tags hold picker item ids.
 * loadResources first sets every tag to an empty string, which is the state that onClickSubmit and
 * the delivery-date tap test for. Picking a pickup date also fills in the delivery date from the
 * order type. Submit stores all four values through sessionHandler and starts
 * AddressChooserActivity with the order type.
 */
package com.jalvivia.purecare.home

import android.app.DatePickerDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.jalvivia.purecare.BaseFragment
import com.jalvivia.purecare.R
import com.jalvivia.purecare.address.AddressChooserActivity
import com.jalsanix.widgets.AlertDialog
import com.jalsanix.widgets.picker.PickerBottomSheet
import com.jalsanix.widgets.picker.PickerInteractionListener
import com.jalsanix.widgets.picker.PickerItem
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

private const val ARG_PARAM1 = "param1"

class ScheduleFragment : BaseFragment() {
    /**
     * Read from the arguments. It is compared with "normal" to choose the delivery offset and is
     * sent on as the order_type extra.
     */
    private var orderType: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            orderType = it.getString(ARG_PARAM1)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_schedule, container, false)
    }

    override fun loadResources() {
        super.loadResources()
        // Every tag must hold a String before any tap, because the `as String` casts elsewhere
        // throw on a null tag.
        requireView().findViewById<TextView>(R.id.pickupDateTV).tag = ""
        requireView().findViewById<TextView>(R.id.pickupTimeSlotTV).tag = ""

        requireView().findViewById<TextView>(R.id.deliveryDateTV).tag = ""
        requireView().findViewById<TextView>(R.id.deliveryTimeSlotTV).tag = ""

        requireView().findViewById<Button>(R.id.buttonNext).setOnClickListener {
            onClickSubmit()
        }

        requireView().findViewById<TextView>(R.id.pickupDateTV).setOnClickListener {
            showDatePicker(requireView().findViewById(R.id.pickupDateTV))
        }
        requireView().findViewById<TextView>(R.id.deliveryDateTV).setOnClickListener {
            // A pickup date must exist before anything else happens here; without one an alert is
            // shown and the handler returns.
            if ((requireView().findViewById<TextView>(R.id.pickupDateTV).tag as String).isEmpty()) {
                AlertDialog.create(context!!,getString(R.string.please_select_pickup_date))
                return@setOnClickListener
            }
        }
        requireView().findViewById<TextView>(R.id.deliveryTimeSlotTV).setOnClickListener {
            selectTimeSlot(requireView().findViewById(R.id.deliveryTimeSlotTV))
        }
        requireView().findViewById<TextView>(R.id.pickupTimeSlotTV).setOnClickListener {
            selectTimeSlot(requireView().findViewById(R.id.pickupTimeSlotTV))
        }

        requireView().findViewById<ConstraintLayout>(R.id.whatsAppOrder).setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://api.whatsapp.com/send?phone=15550100000")
            // setPackage limits this view intent to the WhatsApp app package.
            intent.setPackage("com.whatsapp")
            startActivity(intent)
        }
    }

    private fun onClickSubmit() {
        val pickupDate = requireView().findViewById<TextView>(R.id.pickupDateTV).tag as String
        val deliveryDate = requireView().findViewById<TextView>(R.id.deliveryDateTV).tag as String

        val pickupTimeSlotID = requireView().findViewById<TextView>(R.id.pickupTimeSlotTV).tag as String
        val deliveryTimeSlotID = requireView().findViewById<TextView>(R.id.deliveryTimeSlotTV).tag as String
        // An empty tag means that field was never chosen, so the user only gets a toast until all
        // four fields are set.
        if (pickupDate.isNotEmpty() && deliveryDate.isNotEmpty() && pickupTimeSlotID.isNotEmpty() && deliveryTimeSlotID.isNotEmpty()){
            sessionHandler.setCheckoutTimes(pickupDate, pickupTimeSlotID, deliveryDate, deliveryTimeSlotID)
            val intent = Intent(context, AddressChooserActivity::class.java)
            intent.putExtra("order_type", orderType)
            startActivity(intent)
        }else {
            Toast.makeText(context, getString(R.string.please_check_all_fields), Toast.LENGTH_SHORT).show()
        }
    }

    private fun showDatePicker(entity: TextView){

        // min is tomorrow. It sets both the dialog's first shown date and its minDate, so today
        // and earlier days cannot be picked.
        val min= Calendar.getInstance()
        min.add(Calendar.DATE,1)

        val datePickerDialog = DatePickerDialog(context, DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            val tempMon=monthOfYear+1

            // monthOfYear from the picker is zero-based, hence tempMon. For example, monthOfYear 2
            // and day 5 give month 03, so the tag reads year-03-05.
            val date="${year}-${if(tempMon<10) "0$tempMon" else "$tempMon"}-${if(dayOfMonth<10) "0$dayOfMonth"  else "$dayOfMonth"}"
            // The string is parsed back into a Date so the delivery offset can use Calendar
            // arithmetic, which rolls over month and year ends.
            val parsedDate=parseDate(date)
            // The text uses dd/MM/yyyy for display, while the tag keeps the yyyy-MM-dd form that
            // is sent on submit.
            requireView().findViewById<TextView>(R.id.pickupDateTV).text = "${if(dayOfMonth<10) "0$dayOfMonth" else "$dayOfMonth"}/${if(tempMon<10) "0$tempMon" else "$tempMon"}/$year"
            requireView().findViewById<TextView>(R.id.pickupDateTV).tag = date


            // Normal orders are delivered 4 days after pickup, others 1 day after
            var deliveryDate = addDay(parsedDate, if (orderType=="normal") 4 else 1)
            // Delivery is written in the same two formats as pickup. For example, a normal order
            // picked up on the 28th of a 30-day month gets a delivery date of the 2nd of the next
            // month.
            requireView().findViewById<TextView>(R.id.deliveryDateTV).text = SimpleDateFormat("dd/MM/yyyy", Locale.US).format(deliveryDate)
            requireView().findViewById<TextView>(R.id.deliveryDateTV).tag = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(deliveryDate)

        }, min.get(Calendar.YEAR), min.get(Calendar.MONTH), min.get(Calendar.DATE))

        datePickerDialog.datePicker.minDate = min.timeInMillis

        datePickerDialog.show()
    }

    /**
     * Parses the yyyy-MM-dd form built in showDatePicker; SimpleDateFormat.parse throws
     * ParseException on text it cannot read.
     */
    private fun parseDate(date: String):Date {

        return SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date)
    }

    /**
     * Adds i calendar days in the default time zone and returns a new Date, leaving the input
     * unchanged.
     */
    private fun addDay(date: Date, i: Int): Date {
        val c = Calendar.getInstance()
        c.time = date
        c.add(Calendar.DATE, i)

        return Date(c.timeInMillis)
    }

    /**
     * Offers four fixed two-hour slots whose id and title are the same text, so the stored slot
     * value is the label itself. setSelectedId passes the current tag so the sheet can mark an
     * earlier choice. A selection updates both the tag and the text of the tapped field.
     */
    private fun selectTimeSlot(entity: TextView){

        var list= ArrayList<PickerItem>()
        list.add(PickerItem("09:00 AM to 11:00 AM","09:00 AM to 11:00 AM"))
        list.add(PickerItem("11:00 AM to 01:00 PM","11:00 AM to 01:00 PM"))
        list.add(PickerItem("01:00 PM to 03:00 PM","01:00 PM to 03:00 PM"))
        list.add(PickerItem("03:00 PM to 05:00 PM","03:00 PM to 05:00 PM"))

        val picker= PickerBottomSheet()
        picker.setData(list)
            .setSelectedId(entity.tag as String)
            .setListener(object: PickerInteractionListener{
                override fun onSelectItem(item: PickerItem) {
                    entity.tag = item.id
                    entity.text = item.title
                }
            })

        // baseActivity!! throws if no base activity is attached.
        picker.show(baseActivity!!.supportFragmentManager,picker.tag)
    }

    private fun checkIsHolliday(date: Date):Boolean {
        return false
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param orderType Order type.
         * @return A new instance of fragment ScheduleFragment.
         */
        @JvmStatic
        fun newInstance(orderType: String="normal") =
            ScheduleFragment().apply {
                // The default order type "normal" gives the four-day delivery offset in
                // showDatePicker.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, orderType)
                }
            }
    }
}
