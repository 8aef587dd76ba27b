/*
 * Wraps POST calls to the app's API and reports each outcome to an APIInteractionListener as
 * either (json, null) or (null, message). Session state comes from the hosting BaseActivity's
 * handler when there is one, otherwise from a new SessionHandler, and its headers are attached
 * only for logged-in users. Every response except logout passes through checkForError, which turns
 * server error text or lost connectivity into the error path. An expired session inside a
 * BaseActivity shows a dialog that clears the session and reopens SplashActivity as a login
 * screen.
 */
package com.jalvivia.purecare.volley

import android.content.Context
import android.os.Bundle
import android.view.View
import com.jalvivia.purecare.BaseActivity
import com.jalvivia.purecare.R
import com.jalvivia.purecare.SessionHandler
import com.jalvivia.purecare.isConnected
import com.jalvivia.purecare.splash.SplashActivity
import com.jalsanix.widgets.AlertDialog
import org.json.JSONObject

class APIManager(val context: Context) {

    /**
     * Reusing the activity's handler keeps session reads and the clear() on expiry on the same
     * object the activity uses.
     */
    private val sessionHandler = if (context is BaseActivity) context.sessionHandler else SessionHandler(context)

    // Hands the response's error message (or null when there is none) to successBlock;
    // an expired session inside a BaseActivity prompts the user to log in again instead.
    internal fun checkForError(
        response: JSONObject,
        successBlock: ((String?) -> Unit),
    ) {

        // Connectivity is checked only once a response has arrived, and it overrides the response:
        // offline, successBlock gets this text even when the response carries no "error" key.
        if (!context.isConnected()) {
            successBlock("Its looks like your internet connection is off. Please try again after establishing an internet connection")
            return
        }

        if (response.has("error")) {

            val message = response.getString("error")

            message.let {

                // Only the exact text "session expired" in a BaseActivity takes this path; other
                // text, or the same text from a non-activity context, falls through to
                // successBlock(it) as an ordinary error.
                if (it == "session expired" && context is BaseActivity) {

                    context.hideProgress()

                    val confirmMessage =
                        context.getString(R.string.session_expiry_message)

                    AlertDialog.create(context, confirmMessage,
                        View.OnClickListener {

                            // The session is cleared when the user taps the dialog button, not
                            // when the dialog is first shown.
                            sessionHandler.clear()

                            val bundle = Bundle()
                            bundle.putBoolean("open_as_login", true)
                            context.openScreen(SplashActivity::class.java, bundle)
                            context.finish()

                        }, context.getString(R.string.login_now), context.getString(R.string.session_expired)
                    )
                    // Returning here means successBlock never runs, so the caller's listener gets
                    // no callback for this response.
                    return
                }

                successBlock(it)
                return
            }
        } else successBlock(null)
    }


    fun jsonObjectRequest(url: String, params: HashMap<String, String>? = null, listener: APIInteractionListener) {

        val request = VolleyRequest(url, params)
        // A logged-out user sends the request with no session header rather than being refused.
        if (sessionHandler.isUserLogged()) {
            request.setHeader(sessionHandler.getSessionParams())
        }
        request.POST(object : VolleyInteractionListener {
            override fun onResponse(response: JSONObject) {
                checkForError(response) {
                    if (it != null) {
                        // Inside the object expression this resolves to the listener object's own
                        // onError, so server errors and offline text reach the caller as (null,
                        // message).
                        onError(it)
                        return@checkForError
                    }

                    listener.onCompleteTask(response)

                }
            }

            override fun onError(message: String) {
                listener.onCompleteTask(null, message)
            }
        })
    }

    fun jsonObjectRequest(url: String, params: JSONObject, listener: APIInteractionListener) {

        // No form params here; the body is the JSONObject passed to JSON below.
        val request = VolleyRequest(url)
        if (sessionHandler.isUserLogged()) {
            request.setHeader(sessionHandler.getSessionParams())
        }
        request.JSON(params, object : VolleyInteractionListener {
            override fun onResponse(response: JSONObject) {
                checkForError(response) {
                    if (it != null) {
                        onError(it)
                        return@checkForError

                    }

                    listener.onCompleteTask(response)
                }

            }

            override fun onError(message: String) {
                listener.onCompleteTask(null, message)
            }
        })
    }

    fun updateFCMToken(token: String, listener: APIInteractionListener? = null) {

        // When nobody is logged in, the call returns silently and the listener is never called.
        if (!sessionHandler.isUserLogged()) return

        val params: HashMap<String, String> = HashMap()
        params["fcm_token"] = token

        VolleyRequest(Urls.update_fcm, params)
            .setHeader(sessionHandler.getSessionParams())
            .POST(object : VolleyInteractionListener {
                override fun onResponse(response: JSONObject) {
                    checkForError(response) {
                        if (it != null) {
                            onError(it)
                            return@checkForError
                        }
                        listener?.onCompleteTask(response)
                    }
                }

                override fun onError(message: String) {
                    listener?.onCompleteTask(null, message)
                }
            })
    }

    fun userLogout(listener: APIInteractionListener? = null) {

        // The session header is attached without checking isUserLogged, unlike the other requests.
        VolleyRequest(Urls.logout)
            .setHeader(sessionHandler.getSessionParams())
            .POST(object : VolleyInteractionListener {
                override fun onResponse(response: JSONObject) {
                    // Responses skip checkForError here, so an "error" key, lost connectivity or
                    // session expiry still arrive as a successful json.
                    listener?.onCompleteTask(response)
                }

                override fun onError(message: String) {
                    listener?.onCompleteTask(null, message)
                }
            })
    }

}
