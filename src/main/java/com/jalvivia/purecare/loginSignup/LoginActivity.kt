/*
 * Signs a user in with a mobile number and password, a Facebook account or a Google account, and
 * on success stores the session and opens MainActivity. All three paths end in checkLogin. It
 * posts the credentials to the login URL with a type of normal, facebook or google, after the FCM
 * token step. Facebook and Google results both arrive through onActivityResult: the Google request
 * code goes to handleGoogleSignInResult and every other code goes to the Facebook CallbackManager.
 * Both sign-in clients are prepared in onCreate, and the button handlers and result routing depend
 * on them.
 */
package com.jalvivia.purecare.loginSignup

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.widget.Toast

import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.jalvivia.purecare.BaseActivity
import com.jalvivia.purecare.Config
import com.jalvivia.purecare.R
import com.jalvivia.purecare.home.MainActivity
import com.jalvivia.purecare.loginSignup.forgotPassword.ForgotPasswordActivity
import com.jalvivia.purecare.splash.SplashActivity
import com.jalvivia.purecare.volley.APIInteractionListener
import com.jalvivia.purecare.volley.APIManager
import com.jalsanix.widgets.AlertDialog
import kotlinx.android.synthetic.main.activity_login.*

import org.json.JSONObject
import com.jalvivia.purecare.volley.Urls

class LoginActivity : BaseActivity() {

    /**
     * onActivityResult matches this code to pick out the Google sign-in result; any other code is
     * handed to Facebook.
     */
    private val requestCodeGoogleSignIn = 101
    private lateinit var mCallbackManager: CallbackManager
    private lateinit var mGoogleSignInClient: GoogleSignInClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        setSupportActionBar(toolbar)
        loadFacebookLogin()
        loadGoogleLogin()
    }

    override fun loadResources() {
        super.loadResources()

        mobileET.setInputType(InputType.TYPE_CLASS_PHONE)
        // The two constants are disjoint bit flags, so adding them is the same as OR-ing them: a
        // text field with password masking.
        passwordET.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD + InputType.TYPE_CLASS_TEXT)

        signUpTVTV.setOnClickListener {
            openScreen(SignUpActivity::class.java)
            finish()
        }

        signInButton.setOnClickListener {
            onClickLogin()
        }

        facebookButton.setOnClickListener {
            // The result comes back through onActivityResult to mCallbackManager, which then calls
            // the callback registered in loadFacebookLogin.
            LoginManager.getInstance().logInWithReadPermissions(this, listOf("email", "public_profile"))
        }

        googleButton.setOnClickListener {
            val signInIntent = mGoogleSignInClient.signInIntent
            startActivityForResult(signInIntent, requestCodeGoogleSignIn)
        }

        forgotTV.setOnClickListener {
            openScreen(ForgotPasswordActivity::class.java)
        }
    }

    /**
     * Both fields are checked so that each failing one shows its own error. allow stays 1 only if
     * the mobile has exactly 9 characters and the password is non-empty.
     */
    private fun onClickLogin() {
        var allow = 1
        val mobileTexts = mobileET.getText()
        val passwordTexts = passwordET.getText()

        if (mobileTexts.isEmpty()) {
            mobileET.setError(getString(R.string.required_field))
            allow = 0
        } else if (mobileTexts.length == 9) {
            mobileET.setError()
        } else {
            mobileET.setError(getString(R.string.invalid_mobile_number))
            allow = 0
        }

        if (passwordTexts.isEmpty()) {
            passwordET.setError(getString(R.string.required_field))
            allow = 0
        } else {
            passwordET.setError()
        }

        if (allow == 1)
            // Mail is empty and the mobile is sent with "2" prepended, so "123456789" is sent as
            // "2123456789".
            checkLogin("", passwordTexts, "2" + mobileTexts)

    }

    /**
     * Every sign-in path calls this. For social logins the provider's user id travels in the
     * password field and mobile is empty.
     */
    private fun checkLogin(mail: String, password: String, mobile: String, type: String = "normal") {
        val map = HashMap<String, String>()

        map["mail"] = mail
        map["password"] = password
        map["mobile"] = mobile

        map["type"] = type

        showProgress()

        // The request is sent only inside this callback. fcm_token is added only when a token came
        // back, so a missing token still lets the login proceed.
        doAfterFCMToken {
            if (it != null)
                map["fcm_token"] = it

            APIManager(this).jsonObjectRequest(Urls.login, map, object : APIInteractionListener {
                override fun onCompleteTask(json: JSONObject?, error: String?) {
                    hideProgress()
                    // hideProgress runs first so the spinner is cleared on every outcome. If both
                    // json and error are null, nothing else happens.
                    if (error != null)
                        AlertDialog.create(context, error)
                    else if (json != null) {
                        // The response must contain a user_details object; getJSONObject throws
                        // JSONException otherwise.
                        sessionHandler.setLoginSession(json.getJSONObject("user_details"))
                        openScreen(MainActivity::class.java)
                        finish()

                    }

                }
            })
        }
    }

    private fun loadGoogleLogin() {
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build()

        mGoogleSignInClient = GoogleSignIn.getClient(this, gso)
    }

    private fun loadFacebookLogin() {
        mCallbackManager = CallbackManager.Factory.create()
        // For these callbacks to fire, onActivityResult must forward non-Google results to
        // mCallbackManager.
        LoginManager.getInstance().registerCallback(mCallbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                handleFacebookAccessToken(loginResult.accessToken)
            }

            override fun onCancel() {
                Toast.makeText(this@LoginActivity, getString(R.string.login_cancelled), Toast.LENGTH_LONG).show()

            }

            override fun onError(exception: FacebookException) {
                exception.printStackTrace()

            }
        })
    }

    private fun handleFacebookAccessToken(token: AccessToken) {
        Log.e("my_logs", "${token.permissions}- ${token.userId}")
        val parameters = Bundle()
        parameters.putString("fields", "id,name,email,picture.type(large)")
        // The profile is fetched asynchronously, and a null json ends the flow with no message. An
        // absent email becomes an empty string, and the Facebook id is passed as the password.
        val me = GraphRequest.newMeRequest(token, GraphRequest.GraphJSONObjectCallback { json, response ->
            if (json != null) {
                Log.e("my_logs_response", json.toString())
                json.put("login_mode", "facebook")
                val id = json.getString("id")

                val email = if (json.has("email")) json.getString("email") else ""
                checkLogin(email, id, "", "facebook")
            }
        })
        me.setParameters(parameters)
        me.executeAsync()
    }

    private fun handleGoogleSignInResult(task: Task<GoogleSignInAccount>) {
        try {
            // getResult rethrows a failed or cancelled sign-in as ApiException, which is caught
            // below, so the user sees no message.
            val account = task.getResult(ApiException::class.java)
            if (account != null) {
                val email = account.email
                val id = account.id

                Config.logMessage("Auth id google received")
                // The !! assertions throw NullPointerException if the account has no email or id.
                // requestEmail in loadGoogleLogin asks for the email.
                checkLogin(email!!, id!!, "", "google")

            }


        } catch (e: ApiException) {
            e.printStackTrace()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == requestCodeGoogleSignIn) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleGoogleSignInResult(task)

        } else
            mCallbackManager.onActivityResult(requestCode, resultCode, data)

    }

    /**
     * Instead of the default back behaviour, this opens SplashActivity with open_as_login set to
     * true and then finishes this activity.
     */
    override fun onBackPressed() {
        val bundle = Bundle()
        bundle.putBoolean("open_as_login", true)
        openScreen(SplashActivity::class.java, bundle)
        finish()
    }

    private fun sendWhatsApp(){
        // Builds a VIEW intent and restricts it to one package with setPackage, so only that app
        // can handle it.
        var sendIntent = Intent("android.intent.action.VIEW")
        sendIntent.data = Uri.parse("https://api.whatsapp.com/send?phone=910000000000&text=123")
        sendIntent.setPackage("com.whatsapp")
        startActivity(sendIntent)
    }
}
