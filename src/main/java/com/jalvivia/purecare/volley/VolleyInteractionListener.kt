/*
 * Low-level callback receiving either a parsed JSON response or an error message.
 */
package com.jalvivia.purecare.volley

import org.json.JSONObject

interface VolleyInteractionListener {
    fun onError(message: String)
    fun onResponse(response: JSONObject)
}
