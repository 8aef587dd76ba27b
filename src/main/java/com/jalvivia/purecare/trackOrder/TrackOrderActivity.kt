/*
 * Shows an order's progress as a list of stages. onCreate reads the current washing stage index
 * from the intent. loadResources attaches the adapter to the RecyclerView and then requests every
 * stage. The response handler turns each status entry into a Stage, marks progress up to that
 * index, and refreshes the adapter once.
 */
package com.jalvivia.purecare.trackOrder

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import com.jalvivia.purecare.BaseActivity
import com.jalvivia.purecare.R
import com.jalvivia.purecare.volley.APIInteractionListener
import com.jalvivia.purecare.volley.APIManager
import com.jalsanix.widgets.AlertDialog
import org.json.JSONObject
import com.jalvivia.purecare.volley.Urls

class TrackOrderActivity : BaseActivity() {

    private lateinit var orderId: String
    private lateinit var adapter: TrackRVAdapter
    private var washingStage: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_track_order)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        orderId = intent.getStringExtra("order_id")
        // A missing extra falls back to 0, so only the first stage shows as active and selected.
        washingStage = intent.getIntExtra("washing_stage", 0)

        supportActionBar?.title = getString(R.string.track_order)
    }

    override fun loadResources() {
        super.loadResources()
        adapter = TrackRVAdapter(this)
        val trackOrderRV = findViewById<RecyclerView>(R.id.trackOrderRV)
        trackOrderRV.layoutManager = LinearLayoutManager(this)
        trackOrderRV.adapter = adapter

        // Stages are requested only after the adapter is attached, because the response handler
        // adds items straight into it.
        getAllStages()
    }

    private fun getAllStages() {
        showProgress()
        APIManager(this).jsonObjectRequest(Urls.order_stages, null, object: APIInteractionListener {
            override fun onCompleteTask(json: JSONObject?, error: String?) {
                hideProgress()
                if(error != null) {
                    // On failure the error is shown, and its click listener closes the activity.
                    AlertDialog.create(context, error, View.OnClickListener {
                        finish()
                    })
                }
                else if(json != null) {
                    val lang = getLanguage()
                    val statusArray = json.getJSONArray("order_status")
                    for(i in 0 until statusArray.length()) {
                        val statusJson = statusArray.getJSONObject(i)
                        val stage = Stage(statusJson, lang)
                        // Every stage up to and including washingStage is active, and the one at
                        // that index is selected. With washingStage 2, stages 0 to 2 are active
                        // and 2 is selected. Stage 3 onward stays inactive, though one keeps
                        // selected if its JSON set it.
                        if(i <= washingStage) {
                            stage.active = true
                            if(i == washingStage) stage.selected = true
                        }
                        adapter.addItem(stage)
                    }
                    // The list is refreshed once, after the loop has added every stage, not once
                    // per item.
                    adapter.notifyDataSetChanged()
                }
            }
        })
    }
}
