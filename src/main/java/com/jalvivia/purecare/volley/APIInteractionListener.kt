/*
 * Callback through which APIManager hands back a response JSON or an error message.
 */
package com.jalvivia.purecare.volley

import org.json.JSONObject

interface APIInteractionListener {
    fun onCompleteTask(json: JSONObject?, error: String? = null)
}
