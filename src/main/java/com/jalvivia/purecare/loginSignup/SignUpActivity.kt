/*
 * Collects registration details, checks them on the device, and asks the server for a one-time
 * code before passing every gathered field to OTPActivity. Sign-up can also start from Google or
 * Facebook. The provider's profile becomes a JSON object tagged with a login_mode. It is checked
 * against the server and then used to prefill and hide the name, mail and password fields, and
 * accountType switches from "normal" to that mode. The location field is filled only through a
 * chain: permission request, location-settings check, then address picker. Each step returns
 * through onActivityResult, which dispatches on request code.
 */
package com.jalvivia.purecare.loginSignup

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.View
import android.widget.Toast

import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.tasks.Task
import com.jalvivia.purecare.BaseActivity
import com.jalvivia.purecare.R
import com.jalvivia.purecare.hide
import com.jalvivia.purecare.invisible
import com.jalvivia.purecare.isEmail
import com.jalvivia.purecare.openAppSystemSettings
import com.jalvivia.purecare.address.AddressPickerActivity
import com.jalvivia.purecare.address.addressList.AddressItem
import com.jalvivia.purecare.volley.APIInteractionListener
import com.jalvivia.purecare.volley.APIManager
import com.jalsanix.widgets.AlertDialog

import java.util.Arrays

import kotlinx.android.synthetic.main.activity_sign_up.*

import org.json.JSONObject
import com.jalvivia.purecare.volley.Urls

class SignUpActivity : BaseActivity() {

    /**
     * Sent as the "type" parameter. It stays "normal" until setSocialRegMode replaces it with the
     * provider's login_mode, and that change is what lets an empty mail pass validation.
     */
    private var accountType = "normal"
    /**
     * Empty until an address comes back from the picker. Validation tests this id, not the text
     * shown in locationET.
     */
    private var locationId = ""
    /**
     * Request codes must differ from 101 (the OTP screen) and from requestEnableLocation, because
     * onActivityResult hands any unmatched code to the Facebook callback manager.
     */
    private val requestCodeGoogleSignIn = 102
    /**
     * Assigned in loadGoogleLogin from onCreate. The Google button reads it, so a click before
     * that would hit an uninitialized lateinit.
     */
    private lateinit var mGoogleSignInClient: GoogleSignInClient
    /**
     * Created in loadFacebookLogin. It receives every activity result no other branch claims,
     * which is how the Facebook login callback gets its result.
     */
    private lateinit var mCallbackManager: CallbackManager
    private val requestLocationPicker = 103

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up)
        setSupportActionBar(toolbar)
        // Both clients are created here so the button handlers and onActivityResult find them set.
        loadGoogleLogin()
        loadFacebookLogin()
    }

    override fun loadResources() {
        super.loadResources()

        fullNameET.setAsRequired()
        mobileET.setAsRequired()
        mailET.setAsRequired()
        locationET.setAsRequired()
        passwordET.setAsRequired()

        // Tapping the field starts the permission chain instead of opening the keyboard.
        locationET.setAsSelector(View.OnClickListener {
            openLocationSelector()
        }, false)

        mobileET.setInputType(InputType.TYPE_CLASS_PHONE)
        mailET.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        passwordET.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)

        signInButton.setOnClickListener {
            onClickSignIn()
        }

        // Going back goes through the overridden onBackPressed, which opens LoginActivity before
        // this screen closes.
        signInTV.setOnClickListener { onBackPressed() }

        googleButton.setOnClickListener {
            val signInIntent = mGoogleSignInClient.signInIntent
            startActivityForResult(signInIntent, requestCodeGoogleSignIn)
        }

        facebookButton.setOnClickListener {
            // The login result comes back through onActivityResult into mCallbackManager and then
            // reaches the callback registered in loadFacebookLogin.
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email", "public_profile"))
        }

        setTermsSpannable()

    }

    /**
     * Formats the agreement sentence with the terms text inserted, then makes only that inserted
     * part clickable. The span starts at the first occurrence of termsStr, so the format resource
     * must contain it verbatim.
     */
    private fun setTermsSpannable() {
        val termsStr = getString(R.string.terms_and_conditions1)
        val source = getString(R.string.by_registering_with_ipurecare_you_agree_to_the_terms_and_conditions, termsStr)

        val startSpanIndex: Int = source.indexOf(termsStr)
        val spannable = SpannableString(source)
        val cs = object : ClickableSpan() {
            override fun onClick(textView: View) {
                loadTerms("terms")
            }
        }
        spannable.setSpan(cs, startSpanIndex, startSpanIndex + termsStr.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        termsTV.text = spannable
        // LinkMovementMethod routes taps to the ClickableSpan. Without it the text is still shown,
        // but onClick never fires.
        termsTV.movementMethod = LinkMovementMethod()

    }

    /**
     * Asks for both coarse and fine location. Only when granted does it move on to the settings
     * check. A refusal offers a shortcut to the app's system settings.
     */
    private fun openLocationSelector() {

        val locationPermissionList = arrayOf(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
        )

        requestPermission(locationPermissionList) { isGranted ->

            if (isGranted) checkForGPS()
            else {

                AlertDialog(this)
                        .setMessage("You have to enable the permission to access location.", "Enable permissions!")
                        .setAction(View.OnClickListener { openAppSystemSettings(context) })
                        .setFailureAction()
                        .show()
            }
        }
    }

    /**
     * requestEmail makes account.email available in handleGoogleSignInResult. Without it the email
     * key would be missing from the profile JSON.
     */
    private fun loadGoogleLogin() {
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build()

        mGoogleSignInClient = GoogleSignIn.getClient(this, gso)

    }

    /**
     * Checks every field before returning, so all errors show at once. Each branch either sets a
     * message or clears an earlier one with setError().
     */
    private fun onClickSignIn() {

        val name = fullNameET.getText()
        val mobile = mobileET.getText()
        val mail = mailET.getText()
        val password = passwordET.getText()
        val referralCode = referralCodeET.getText()

        var isValid = true

        if (name.isEmpty()) {
            fullNameET.setError(getString(R.string.required_field))
            isValid = false
        }else fullNameET.setError()

        // A social sign-up hides the field and keeps what its provider gave, which may be nothing.
        if (mail.isEmpty() && accountType == "normal") {
            mailET.setError(getString(R.string.required_field))
            isValid = false
        } else if (mail.isNotEmpty() && !mail.isEmail()) {
            mailET.setError(getString(R.string.ivalid_mail))
            isValid = false
        } else mailET.setError()

        if(locationId.isEmpty()){
            locationET.setError(getString(R.string.required_field))
            isValid = false
        }else locationET.setError()

        // The mobile number must be exactly 9 characters. For example, "501234567" passes and is
        // then sent as "2501234567", with a leading 2 added.
        if (mobile.isEmpty()) {
            mobileET.setError(getString(R.string.required_field))
            isValid = false
        } else if (mobile.length != 9) {
            mobileET.setError(getString(R.string.invalid_mobile_number))
            isValid = false
        } else mobileET.setError()

        // In social mode this holds the provider's account id, placed there by setSocialRegMode,
        // so the length rule applies to that id.
        if (password.isEmpty()) {
            passwordET.setError(getString(R.string.required_field))
            isValid = false
        } else if (password.length < 5) {
            passwordET.setError(getString(R.string.atleast_5_chars))
            isValid = false
        } else passwordET.setError()


        if (!isValid) return

        val mobileStr = "2$mobile"

        // Name and password are left out of the OTP request. They are added only after it
        // succeeds, so the OTP screen receives the full set under "parameters".
        val params = HashMap<String, String>().apply {

            put("mail", mail)
            put("mobile", mobileStr)
            put("type", accountType)
            put("location_id", locationId)
            put("referral_code", referralCode)
        }


        showProgress()
        // The callback always hides the progress indicator first. An error string takes precedence
        // over any JSON result.
        APIManager(context).jsonObjectRequest(Urls.signupOTP, params, object : APIInteractionListener {
            override fun onCompleteTask(jsonResult: JSONObject?, error: String?) {
                hideProgress()

                if (error != null) {
                    AlertDialog.create(context, error)
                    return
                }

                if (jsonResult != null) {

                    val otpId = jsonResult.getString("otp_id")
                    params.put("name", name)
                    params.put("password", password)
                    params.put("otp_id", otpId)

                    val i = Intent(context, OTPActivity::class.java)
                    i.putExtra("parameters", params)
                    // Request code 101 is matched in onActivityResult. RESULT_OK from the OTP
                    // screen finishes this activity.
                    startActivityForResult(i, 101)
                }
            }
        })
    }

    /**
     * Posts the provider's id as token along with the login mode. A missing email is sent as an
     * empty mail. Any reply without an error switches the form to social mode; the reply body
     * itself is not read.
     */
    private fun checkAccountExist(jsonParams: JSONObject) {

        val email = if (jsonParams.has("email")) jsonParams.getString("email") else ""

        val params = HashMap<String, String>().apply {
            put("mail", email)
            put("token", jsonParams.getString("id"))
            put("type", jsonParams.getString("login_mode"))
        }

        showProgress()
        APIManager(this).jsonObjectRequest(Urls.checkAccountExistence, params, object : APIInteractionListener {
            override fun onCompleteTask(jsonResult: JSONObject?, error: String?) {

                hideProgress()
                if (error != null) {
                    AlertDialog.create(context, error, getString(R.string.sign_up_failed))
                    return
                }

                setSocialRegMode(jsonParams)
                Bundle().putString("user_json", jsonParams.toString())
            }
        })
    }

    /**
     * Expects login_mode, name and id keys. It leaves only mobile, location and referral for the
     * user to fill. The provider id becomes the password, and the title greets the user by the
     * provider's name.
     */
    private fun setSocialRegMode(json: JSONObject) {

        accountType = json.getString("login_mode")
        val name = json.getString("name")

        if (json.has("email")) {
            mailET.setText(json.getString("email"))
        }
        // The field is hidden even when no email arrived. The submit check then accepts the empty
        // value because accountType is no longer "normal".
        mailET.hide()

        passwordET.setText(json.getString("id"))
        passwordET.hide()

        fullNameET.setText(name)
        fullNameET.hide()

        facebookButton.hide()

        googleButton.hide()

        orTV.invisible()

        alreadyHaveAccountTV.invisible()

        signInTV.hide()

        signTitleTV.text = "Hi $name"

    }

    /**
     * Opens LoginActivity before the default back handling finishes this screen. The "sign in"
     * link uses this same path.
     */
    override fun onBackPressed() {
        openScreen(LoginActivity::class.java)
        super.onBackPressed()
    }

    /**
     * getResult throws ApiException when sign-in failed or was cancelled. In that case only a
     * stack trace is printed and the form is unchanged.
     */
    private fun handleGoogleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            val account = completedTask.getResult(ApiException::class.java)
            // Signed in successfully, show authenticated UI.
            if (account != null) {
                val name = account.displayName
                val email = account.email
                val accountId = account.id

                // Builds the same key layout the Facebook path produces, so checkAccountExist and
                // setSocialRegMode handle both providers alike.
                val json = JSONObject().apply {

                    put("login_mode", "google")
                    put("name", name)
                    put("id", accountId)
                    put("email", email)

                }

                checkAccountExist(json)
            }

        } catch (e: ApiException) {
            // The ApiException status code indicates the detailed failure reason.
            e.printStackTrace()
        }

    }

    /**
     * Registers the callback once. Success leads to a profile request, while cancel and error stop
     * the social flow.
     */
    private fun loadFacebookLogin() {
        mCallbackManager = CallbackManager.Factory.create()
        LoginManager.getInstance().registerCallback(mCallbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                handleFacebookAccessToken(loginResult.accessToken)
            }

            override fun onCancel() {
                Toast.makeText(this@SignUpActivity, getString(R.string.sign_up_canceled), Toast.LENGTH_LONG).show()
            }

            override fun onError(exception: FacebookException) {
                exception.printStackTrace()
            }

        })
    }

    private fun handleFacebookAccessToken(token: AccessToken) {
        Log.e("my_logs", token.permissions.toString() + "- " + token.userId)

        // The Graph /me request runs asynchronously. Its callback tags the profile with login_mode
        // "facebook"; a null object leaves the screen unchanged.
        val request = GraphRequest.newMeRequest(token
        ) { jsonObject: JSONObject?, response: GraphResponse? ->


            if (jsonObject != null) {

                jsonObject.put("login_mode", "facebook")
                checkAccountExist(jsonObject)
            }
        }

        val parameters = Bundle()
        // Limits the reply to these fields. Email can still be absent, which checkAccountExist
        // handles by sending an empty mail.
        parameters.putString("fields", "id,name,email,picture.type(large)")
        request.parameters = parameters
        request.executeAsync()

    }

    /**
     * Checks whether device settings satisfy both a high-accuracy and a balanced request with BLE
     * needed. If they do, the picker opens directly. If the problem is resolvable, the system
     * dialog is shown and its answer returns under requestEnableLocation. Other status codes leave
     * the screen unchanged.
     */
    fun checkForGPS() {
        val locationRequestHigh = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
        val locationRequestBalanced = LocationRequest.create().setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
        val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequestHigh).addLocationRequest(locationRequestBalanced).setNeedBle(true)

        val result = LocationServices.getSettingsClient(this).checkLocationSettings(builder.build())

        result.addOnCompleteListener {
            try {
                result.getResult(ApiException::class.java)
                openAddressPicker()

            } catch (ex: ApiException) {
                if (ex.statusCode == CommonStatusCodes.RESOLUTION_REQUIRED) {
                    // Cast to a resolvable exception.
                    val resolvable = ex as ResolvableApiException
                    // Show the dialog by calling startResolutionForResult(), then check the result in onActivityResult().
                    resolvable.startResolutionForResult(this, requestEnableLocation)
                }
            }
        }
    }

    /**
     * Dispatches on request code. The last branch must stay last, since it forwards every code not
     * listed above to the Facebook callback manager.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 101) {
            if (resultCode == Activity.RESULT_OK) {
                finish()
            }
        } else if (requestCode == requestCodeGoogleSignIn) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleGoogleSignInResult(task)
        } else if (requestCode == requestEnableLocation) {
            // The user accepted the settings dialog, so the chain continues to the picker.
            if (resultCode == Activity.RESULT_OK) openAddressPicker()

        } else if (requestCode == requestLocationPicker) {
            if (resultCode == Activity.RESULT_OK) {

                data ?: return  // proceed only if data is not null

                val jsonString = data.getStringExtra("address_json")
                // The picker returns the address as a JSON string. It is also saved as the
                // session's default address before its id fills locationId.
                val addressJson = JSONObject(jsonString)
                val addressItem = AddressItem(addressJson)
                sessionHandler.setDefaultAddress(addressItem)

                locationId = addressItem.id
                locationET.setText(addressItem.getFullAddress())

            }
        } else mCallbackManager.onActivityResult(requestCode, resultCode, data)

    }

    /**
     * The result arrives under requestLocationPicker and fills locationId and the field text.
     */
    private fun openAddressPicker() {

        val intent = Intent(this, AddressPickerActivity::class.java)
        startActivityForResult(intent, requestLocationPicker)
    }

}
