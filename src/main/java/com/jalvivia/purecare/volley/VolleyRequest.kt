/*
 * Wraps Volley so one URL can be called as a form POST, a JSON-body POST or a GET, and hands each
 * result to a VolleyInteractionListener as a JSONObject. Each instance holds the URL, optional
 * params and a header map that always gets "from-mobile" and "language" entries, both at
 * construction and in setHeader. All three request methods read that map through their getHeaders
 * override. Each sets a 25-second timeout with one retry and queues the request through
 * LaundryApp.instance, which must be non-null. Failures are reported differently per method, so
 * callers must check the key or callback that method uses.
 */
package com.jalvivia.purecare.volley

import com.android.volley.AuthFailureError
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.jalvivia.purecare.Config.logMessage
import com.jalvivia.purecare.LaundryApp
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

/**
 * params is read by getParams in both POST methods and turned into a query string by GET.
 */
class VolleyRequest(private val url: String, val params: HashMap<String, String>? = null) {
    /**
     * getHeaders reads this field rather than a copy, so it returns whatever map the instance
     * holds when Volley asks for headers.
     */
    private var headers: MutableMap<String, String>? = HashMap<String, String>()

    init {
        headers!!.put("from-mobile", "1")
        // The language is taken from LaundryApp.selectedLang when this line runs, so a later
        // language change is only picked up by a new instance or by setHeader.
        headers!!.put("language", LaundryApp.selectedLang)
    }

    companion object {
        fun create(url: String) = VolleyRequest(url)

        fun create(url: String, params: HashMap<String, String>) =
                VolleyRequest(url, params)
    }

    /**
     * Sends params as a form body. Success, parse failure and network failure all reach the
     * listener through onResponse, never onError.
     */
    fun POST(listener: VolleyInteractionListener, tag: String? = null) {
        logMessage("POST ${params.toString()} to $url")

        val postRequest = object : StringRequest(Method.POST, url, Response.Listener<String> { response ->
            try {
                logMessage("Response of $url is $response")
                listener.onResponse(JSONObject(response))
            } catch (e: JSONException) {
                e.printStackTrace()
                // Runs only when the body is not a JSON object: a valid JSON array yields an empty
                // object, so its contents never reach the listener.
                try {
                    JSONArray(response)
                    listener.onResponse(JSONObject())
                } catch (e1: JSONException) {
                    // Reports the original object-parse error e, not the array-parse error e1.
                    listener.onResponse(JSONObject().put("error", e.toString()))
                }
            }
        }, Response.ErrorListener { error ->
            error?.printStackTrace()
            // The timeout text is used both when the error is null and when it has no localized
            // message.
            val message = if (error != null) {
                logMessage("Error while $url is ${error.toString()}\n${error.networkResponse?.data}")
                error.localizedMessage
                        ?: "Connection timed out. Check your network connection and try again."
            } else {
                "Connection timed out. Check your network connection and try again."
            }


            listener.onResponse(JSONObject().put("error", message))
        }) {
            override fun getParams(): MutableMap<String, String> {
                return this@VolleyRequest.params ?: HashMap()
            }

            @Throws(AuthFailureError::class)
            override fun getHeaders(): MutableMap<String, String> {
                logMessage("header: ${this@VolleyRequest.headers}")
                return this@VolleyRequest.headers ?: super.getHeaders()
            }
        }
        // Volley's default backoff multiplier is 1, so the single retry waits 25000 + 25000 × 1 =
        // 50000 ms.
        postRequest.retryPolicy = DefaultRetryPolicy(
                25000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        tag?.let { postRequest.tag = tag }
// Adding the request to the queue
        LaundryApp.instance!!.addToRequestQueue(postRequest)

    }

    /**
     * Posts json as the body. Network failures go to onError instead of to an "error" key as in
     * POST.
     */
    fun JSON(json: JSONObject, listener: VolleyInteractionListener, tag: String? = null) {
        logMessage("POST ${json.toString()} to $url")

        val postRequest = object : JsonObjectRequest(Method.POST, url, json, Response.Listener { response ->
            try {
                logMessage("Response of $url is $response")
                listener.onResponse(response)
            } catch (e: JSONException) {
                e.printStackTrace()
                listener.onResponse(JSONObject().put("error", "Unknown Error Occurred"))
            }
        }, Response.ErrorListener { error ->
            error?.printStackTrace()
            if (error != null) {
                logMessage("Error while $url is ${error.toString()}\n${error.networkResponse?.data}")
                // Falls back to a fixed message when the error has no localized message.
                error.localizedMessage?.let { message ->
                    listener.onError(message)
                }
                        ?: listener.onError("Unknown error occurred!")
            }

        }) {
            override fun getParams(): MutableMap<String, String> {
                return this@VolleyRequest.params ?: HashMap()
            }

            @Throws(AuthFailureError::class)
            override fun getHeaders(): MutableMap<String, String> {
                logMessage("header: ${this@VolleyRequest.headers}")
                return this@VolleyRequest.headers ?: super.getHeaders()
            }
        }
        postRequest.retryPolicy = DefaultRetryPolicy(
                25000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        tag?.let { postRequest.tag = tag }
// Adding the request to the queue
        LaundryApp.instance!!.addToRequestQueue(postRequest)

    }

    @Throws(UnsupportedEncodingException::class)
    fun GET(listener: VolleyInteractionListener, isViewOrder: Boolean = false, tag: String? = null) {

        var finalUrl = url
        // Builds "url?key=value&…" with UTF-8-encoded values. For example, {a="1 2"} gives
        // url?a=1+2 once the trailing & is cut off. Key order follows HashMap iteration.
        params?.let {
            if (it.size > 0) {
                finalUrl = "$finalUrl?"
                it.keys.forEach { key ->
                    finalUrl = "$finalUrl$key=${URLEncoder.encode(it[key], "UTF-8")}&"
                }
                // Drops the final "&" that the loop leaves behind.
                finalUrl = finalUrl.substring(0, finalUrl.length - 1)
            }
        }
        logMessage("GET $finalUrl")

        val objectRequest = object : StringRequest(Method.GET, finalUrl, Response.Listener<String> { response ->
            try {
                logMessage("Response of $url is $response")
                var response1: String? = response
                if (isViewOrder) {
                    // Removes only this exact text, including its spacing, before parsing, and
                    // only for view-order calls.
                    response1 = response1?.replace("\"remarks\" :  \"\" ,", "")
                    logMessage("removed unwanted remark $response1")
                }
                listener.onResponse(JSONObject(response1))
            } catch (e: JSONException) {
                e.printStackTrace()
                // A body that is not a JSON object is reported through onError.
                listener.onError(e.toString())
            }
        }, Response.ErrorListener { error ->
            var errorMessage = "Unknown error occurred!"
            if (error != null) {
                logMessage("Error while $url is ${error.toString()}\n${error.networkResponse?.data}")
                if (error.localizedMessage != null) {
                    errorMessage = error.localizedMessage!!
                }
                // A VolleyError arrives through onResponse under "msg", unlike the "error" key
                // used by POST.
                listener.onResponse(JSONObject().put("msg", errorMessage))
            } else {
                listener.onError("Unknown error occurred!")
            }
        }) {
            // GET overrides only headers, since its params are already in the URL.
            @Throws(AuthFailureError::class)
            override fun getHeaders(): MutableMap<String, String> {
                logMessage("header: ${this@VolleyRequest.headers}")
                return this@VolleyRequest.headers ?: super.getHeaders()
            }

        }
        objectRequest.retryPolicy = DefaultRetryPolicy(
                25000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        tag?.let { objectRequest.tag = tag }
// Adding the request to the queue
        LaundryApp.instance!!.addToRequestQueue(objectRequest)

    }

    /**
     * Replaces the header map with the caller's own map object, which is then changed by adding
     * the two fixed entries. It returns this so calls can be chained.
     */
    fun setHeader(header: HashMap<String, String>): VolleyRequest {
        this.headers = header
        headers!!.put("from-mobile", "1")
        headers!!.put("language", LaundryApp.selectedLang)
        return this
    }
}
