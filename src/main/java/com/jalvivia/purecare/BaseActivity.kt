/*
 * Shared base for the app's activities. It wraps each activity's context in the language saved in
 * preferences and keeps a SessionHandler. It also offers helpers for opening screens, progress
 * dialogs, runtime permissions, image picking, the FCM token and the terms pages. The language is
 * read in attachBaseContext, which runs before onCreate, so basePreferences is ready before
 * anything else calls getLanguage. setLanguage saves a new code and broadcasts it; every
 * BaseActivity registered in onCreate receives that broadcast and recreates itself in the new
 * language. Subclasses put one-time setup in loadResources, which runs on the first onStart of
 * each instance.
 */
package com.jalvivia.purecare

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.jalvivia.purecare.volley.APIInteractionListener
import com.jalvivia.purecare.volley.APIManager
import com.jalsanix.widgets.AlertDialog
import com.jalsanix.widgets.MyContextWrapper
import com.jalsanix.widgets.ProgressBar
import org.json.JSONObject
import com.jalvivia.purecare.volley.Urls

open class BaseActivity: AppCompatActivity() {

    /**
     * Set to the activity itself in onCreate; because it is lateinit, reading it before then
     * throws.
     */
    lateinit var context: Context
        protected set

    /**
     * Guards loadResources so it runs on the first onStart only; a recreated activity is a new
     * instance and runs it again.
     */
    private var isResourcesLoaded = false

    lateinit var sessionHandler: SessionHandler

    protected val requestEnableLocation = 202

    protected val reqCodeImagePicker = 206

    private val reqCodePermission = 207

    /**
     * Callback from the latest requestPermission call that had to ask the user; a later call
     * replaces it, and onRequestPermissionsResult invokes it.
     */
    private var permissionSuccessBlock: ((Boolean) -> Unit)? = null

    /**
     * Finishes this activity when it receives a broadcast; subclasses register it themselves,
     * since nothing here does.
     */
    protected val orderPlacedBroadCast = object: BroadcastReceiver() {
        override fun onReceive(p0: Context?, p1: Intent?) {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context = this
        sessionHandler = SessionHandler(context)
        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // created activity.
        registerReceiver(langChangeReceiver, IntentFilter(BROADCAST_LANGUAGE_CHANGE))
    }

    override fun onDestroy() {
        unregisterReceiver(langChangeReceiver)
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        if (!isResourcesLoaded) {
            isResourcesLoaded = true
            loadResources()
        }
    }

    protected open fun loadResources() {

    }

    fun openScreen(targetClass: Class<*>, extras: Bundle? = null) {
        val intent = Intent(this, targetClass)
        extras?.also {
            intent.putExtras(it)
        }
        startActivity(intent)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The home (up) button acts as back, and the item is still passed to super, whose result
        // is returned.
        if (item != null && item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    protected fun requestPermission(permissions: Array<String>, successBlock: (Boolean) -> Unit) {
        // When every permission is already granted, the block runs at once with true; an empty
        // array also counts as granted, so permissions[0] below is only reached with at least one
        // entry.
        if (permissions.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }) {
            successBlock(true)
        }
        else {
            permissionSuccessBlock = successBlock
            val canAskPermission = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])
            if (canAskPermission)
                ActivityCompat.requestPermissions(this, permissions, reqCodePermission)

            else
                ActivityCompat.requestPermissions(this, permissions, reqCodePermission)
        }
    }

    var progressBar: ProgressBar? = null

    fun showProgress() {
        // A bar still shown by an earlier call is closed first, so no dialog is left without a
        // reference.
        progressBar?.hide()
        progressBar = ProgressBar(this)
        progressBar?.show()
    }

    fun hideProgress() {
        progressBar?.hide()
        progressBar = null
    }

    fun triggerImagePicker() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "image/*"
        startActivityForResult(intent, reqCodeImagePicker)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == reqCodePermission) {
            // Only the first result decides: asking for two permissions where the first is granted
            // and the second denied still passes true.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionSuccessBlock?.invoke(true)
            }
            else {
                permissionSuccessBlock?.invoke(false)
            }
        }
    }

    lateinit var basePreferences: SharedPreferences
    private val PREFS_LANG_CODE = "selected_language_key"
    private val BROADCAST_LANGUAGE_CHANGE = "language_change_broadcast"

    /**
     * Runs before onCreate, so the preferences are opened here and the base context is wrapped
     * with the saved language code before any resources load.
     */
    override fun attachBaseContext(newBase: Context) {
        basePreferences = newBase.getSharedPreferences("language_preference", Context.MODE_PRIVATE)
        val attachedContext = MyContextWrapper.wrap(newBase, getLanguage())
        super.attachBaseContext(attachedContext)
    }

    fun setLanguage(locale: String) {
        val oldLang = getLanguage()
        // The comparison ignores case: setting "EN" while "en" is stored does nothing, so no
        // broadcast or recreate follows.
        if (!locale.equals(oldLang, true))  {
            val editor = basePreferences.edit()
            editor.putString(PREFS_LANG_CODE, locale)
            editor.putBoolean("is_language_changed", true)
            // commit writes synchronously, so the new code is stored before the broadcast makes
            // receivers recreate and read it again in attachBaseContext.
            editor.commit()
            sendBroadcast(Intent(BROADCAST_LANGUAGE_CHANGE))
            LaundryApp.selectedLang = locale
        }
    }

    fun getLanguage(): String {
        // Defaults to "en" when nothing is saved; each read also copies the value into
        // LaundryApp.selectedLang.
        val locale = basePreferences.getString(PREFS_LANG_CODE, "en")!!
        LaundryApp.selectedLang = locale
        return locale
    }

    private val langChangeReceiver = object :
        BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            recreate()
        }
    }

    protected fun doAfterFCMToken(action: (String?) -> Unit) {
        // The action gets the token when the instance id task succeeds and null when it fails.
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener(OnCompleteListener { task: Task<InstanceIdResult> ->
            val token = if (!task.isSuccessful) {
                null
            } else {
                task.result?.token
            }

            action(token)
        })
    }

    protected fun loadTerms(type: String) { // privacy or terms
        showProgress()
        val manager = APIManager(this)
        // The progress dialog opened above is hidden first in every callback, whether it carries
        // an error, JSON or neither.
        manager.jsonObjectRequest(Urls.get_terms, null, object: APIInteractionListener {
            override fun onCompleteTask(json: JSONObject?, error: String?) {
                hideProgress()
                if (error != null) {
                    AlertDialog.create(context, error)
                }
                else if (json != null) {
                    val intent = Intent(context, BrowserActivity::class.java)
                    // The text is picked by type and language: type "privacy" with language "en"
                    // reads privacy_eng and any other language reads privacy_ar; any other type
                    // reads the terms_ keys the same way.
                    if (type == "privacy") {
                        intent.putExtra("title", getString(R.string.privacy_policy))
                        if (getLanguage() == "en") {
                            // The HTML goes through SessionHandler instead of an intent extra;
                            // BrowserActivity reads it back with getIntentData when no url extra
                            // is present.
                            sessionHandler.setIntentData(json.getString("privacy_eng"))
                        }
                        else {
                            sessionHandler.setIntentData(json.getString("privacy_ar"))
                        }
                    }
                    else {
                        intent.putExtra("title", getString(R.string.terms_and_conditions))
                        if (getLanguage() == "en") {
                            sessionHandler.setIntentData(json.getString("terms_eng"))
                        }
                        else {
                            sessionHandler.setIntentData(json.getString("terms_ar"))
                        }
                    }
                    startActivity(intent)
                }
            }
        })
    }


}
