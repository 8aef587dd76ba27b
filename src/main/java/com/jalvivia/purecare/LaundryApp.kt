/*
 * Application class that publishes itself through the companion instance in onCreate and lazily
 * builds one shared Volley RequestQueue. Requests added through it can later be cancelled together
 * by tag.
 */
package com.jalvivia.purecare

import android.support.multidex.MultiDexApplication
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

class LaundryApp : MultiDexApplication() {

    private var requestQueue: RequestQueue? = null


    companion object {
        @get:Synchronized
        var instance: LaundryApp? = null

        var selectedLang = "en"

    }

    override fun onCreate() {
        super.onCreate()
        instance = this

    }


    /**
     * Created on first use from the application context and then reused for every later call.
     */
    fun getRequestQueue(): RequestQueue? {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(applicationContext)
        }
        return requestQueue
    }

    fun <T> addToRequestQueue(
        request: Request<T>
    ) {
        getRequestQueue()?.add(request)
    }

    fun cancelPendingRequests(tag: Any) {
        if (getRequestQueue() != null) {
            getRequestQueue()!!.cancelAll(tag)
        }
    }

}
