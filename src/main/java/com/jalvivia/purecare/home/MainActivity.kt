/*
 * Hosts the main screen: a drawer-driven shell that swaps fragments into one container and routes
 * drawer taps, the toolbar action button and back presses. The currentFragment tag, set by
 * addFragment on every swap, is the shared state that decides what the action button does, whether
 * back returns home and whether the notification dot shows. Changing the profile image runs a
 * chain: permission request, picker result, crop result, then a multipart upload whose response
 * updates the session and refreshes the account fragment and drawer. Logout and expired-session
 * paths both clear the session and restart at the splash screen in login mode before finishing.
 */
package com.jalvivia.purecare.home

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.design.widget.BottomSheetDialog
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.widget.PopupMenu
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.jalvivia.purecare.BaseActivity
import com.jalvivia.purecare.BaseFragment
import com.jalvivia.purecare.Config
import com.jalvivia.purecare.R
import com.jalvivia.purecare.cropper.ImageCropperActivity
import com.jalvivia.purecare.home.orders.OrdersFragment
import com.jalvivia.purecare.home.pricing.PricingFragment
import com.jalvivia.purecare.notifications.NotificationsActivity
import com.jalvivia.purecare.profileEdit.ChangePswdActivity
import com.jalvivia.purecare.profileEdit.EditActivity
import com.jalvivia.purecare.promocodes.PromocodeActivity
import com.jalvivia.purecare.settings.SettingsFragment
import com.jalvivia.purecare.splash.SplashActivity
import com.jalvivia.purecare.volley.APIInteractionListener
import com.jalvivia.purecare.volley.APIManager
import com.jalvivia.purecare.volley.MultipartUpload
import com.jalvivia.purecare.volley.ProgressUpdater
import com.jalvivia.purecare.hide
import com.jalvivia.purecare.openAppSystemSettings
import com.jalvivia.purecare.show
import com.jalsanix.widgets.AlertDialog
import com.jalsanix.widgets.FilePath

import java.io.File
import java.util.HashMap

import kotlinx.android.synthetic.main.activity_main.*

import org.json.JSONObject
import com.jalvivia.purecare.volley.Urls

/**
 * Implements DrawerFragment.InteractionListener so that taps on drawer items arrive in
 * onSelectItem.
 */
class MainActivity : BaseActivity(), DrawerFragment.InteractionListener {

    /**
     * Assigned in onCreate from the layout; notifyUserInfoChanged reads it, so that method must
     * not run before onCreate.
     */
    private lateinit var drawerFragment: DrawerFragment
    /**
     * Separates the crop activity's result from the image picker's result in onActivityResult.
     */
    private val reqCodeCrop = 109
    /**
     * Tag of the fragment last placed by addFragment; it starts as "home" to match
     * setupHomeFragment in loadResources.
     */
    private var currentFragment = "home"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(toolbar)
        supportActionBar?.title = ""

        // Ties drawer open and close to the toolbar's navigation icon; syncState aligns the icon
        // with the drawer's current state.
        val toggle = ActionBarDrawerToggle(this, drawer_layout, toolbar, R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()

        // Unchecked cast: it throws if the layout's drawerFragment is not a DrawerFragment.
        drawerFragment = supportFragmentManager.findFragmentById(R.id.drawerFragment) as DrawerFragment

        if (sessionHandler.isAppExpired()) {
            finish()
        }
    }

    override fun loadResources() {
        super.loadResources()
        setupHomeFragment()

        // The button does double duty: on the account screen it opens the profile menu, elsewhere
        // it opens notifications. onSelectItem swaps its icon to match.
        optionMenu.setOnClickListener {
            if(currentFragment == "account")
                showOptionMenu()
            else
                openScreen(NotificationsActivity::class.java)
        }

        checkForUpdate()
    }

    // 1: forced update (update or exit), 0: optional update
    private  fun checkForUpdate(){
        // Any value other than 1 or 0 falls through and shows no dialog.
        when (sessionHandler.hasUpdateAvailable()) {
            1 ->{
                // In the forced case both buttons finish the activity, so the user either leaves
                // for the store or exits.
                AlertDialog(this).setMessage(getString(R.string.force_update_message), getString(R.string.update_app))
                        .setAction(View.OnClickListener {
                            openPlaystore()
                            finish()
                        }, getString(R.string.update))
                        .setFailureAction(View.OnClickListener {
                            finish()
                        }, getString(R.string.exit))
                        .show(false)
            }

            0 ->{
                AlertDialog(this).setMessage(getString(R.string.update_available_message), getString(R.string.update_available))
                        .setAction(View.OnClickListener { openPlaystore() }, getString(R.string.update))
                        .setFailureAction(null, getString(R.string.later))
                        .show()
            }
        }
    }

    /**
     * The market scheme is handled by an installed store app; if startActivity throws, for
     * instance when no app handles it, the web store URL is opened instead.
     */
    private fun openPlaystore(){
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(
                    "market://details?id=$packageName")))
        } catch (e: Exception) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(
                    "https://play.google.com/store/apps/details?id=$packageName")))
        }
    }

    /**
     * The icon is reset to notifications first and only the account branch changes it to "more",
     * so the icon always matches the action button's behaviour. Offers, terms, tutorial and logout
     * open other screens or dialogs without changing currentFragment.
     */
    override fun onSelectItem(id: Int) {
        optionMenu.setImageResource(R.drawable.ic_notifications)
        when (id){
            R.id.myOrders ->setupOrderFragment()
            R.id.accountItem -> {
                optionMenu.setImageResource(R.drawable.ic_more)
                setupAccountFragment()
            }
            R.id.referItem ->setupReferFragment()

            R.id.offers -> {
                val intent = Intent(context, PromocodeActivity::class.java)
                intent.putExtra("open_as_viewer", true)
                startActivity(intent)
            }
            R.id.termsItem ->loadTerms("terms")
            R.id.privacyItem ->loadTerms("privacy")
            R.id.pricing ->setupPricingFragment()
            R.id.contactItem ->setupContactUsFragment()
            R.id.logoutItem ->showLogoutDialog()

            R.id.tutorialItem -> {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("https://youtu.be/F8sXx04hBYY")
                startActivity(intent)
            }

            R.id.scheduleItem -> setupScheduleFragment()
        }

        // Runs 300 ms later on the main thread, closing the drawer and refreshing the notification
        // dot now that currentFragment may have changed.
        Handler(Looper.getMainLooper()).postDelayed({
            drawer_layout.closeDrawer(Gravity.START)
            checkForNotification()
        }, 300)
    }

    /**
     * Each setup method follows this pattern: set the title, reuse the fragment found by tag or
     * create a new one, and place it with the same tag, which also becomes currentFragment.
     */
    private fun setupHomeFragment(){
        titleTV.text = getString(R.string.ipurecare)
        var fragment: BaseFragment? = supportFragmentManager.findFragmentByTag("home") as? BaseFragment
        if(fragment == null) fragment  = HomeFragment.newInstance()
        addFragment(fragment, "home")
    }

    private fun setupScheduleFragment(){
        titleTV.text = getString(R.string.schedule_a_wash)
        var fragment: BaseFragment? = supportFragmentManager.findFragmentByTag("schedule") as? BaseFragment
        if(fragment == null) fragment  = ScheduleFragment.newInstance("normal")
        addFragment(fragment, "schedule")
    }

    private fun setupContactUsFragment(){
        titleTV.text = getString(R.string.contact_us)
        var fragment: BaseFragment? = supportFragmentManager.findFragmentByTag("contact_us") as? BaseFragment
        if(fragment == null) fragment  = ContactUsFragment.newInstance()
        addFragment(fragment, "contact_us")
    }

    private fun setupOrderFragment(){
        titleTV.text = getString(R.string.my_orders)
        var fragment: BaseFragment? = supportFragmentManager.findFragmentByTag("order") as? BaseFragment
        if(fragment == null) fragment  = OrdersFragment.newInstance()
        addFragment(fragment, "order")
    }

    private fun setupPricingFragment(){
        titleTV.text = getString(R.string.pricing)
        var fragment: BaseFragment? = supportFragmentManager.findFragmentByTag("pricing") as? BaseFragment
        if(fragment == null) fragment  = PricingFragment.newInstance()
        addFragment(fragment, "pricing")
    }

    private fun setupAccountFragment(){
        titleTV.text = getString(R.string.my_profile)
        var fragment: BaseFragment? = supportFragmentManager.findFragmentByTag("account") as? BaseFragment
        if(fragment == null) fragment  = AccountFragment.newInstance()
        addFragment(fragment, "account")
    }

    private fun setupReferFragment(){
        titleTV.text = getString(R.string.refer_earn)
        var fragment: BaseFragment? = supportFragmentManager.findFragmentByTag("refer_and_earn") as? BaseFragment
        if(fragment == null)
           // The listener is attached only when the fragment is newly created; a fragment found by
           // tag is reused as it is.
           fragment  = ReferEarnFragment.newInstance().apply {
                listener = (object: ReferEarnFragment.Listener{
                    override fun onClickViewDetails() {
                        getConfig()
                    }
                })
           }
        addFragment(fragment, "refer_and_earn")
    }

    private fun setupSettingsFragment(){
        titleTV.text = getString(R.string.settings)
        var fragment: BaseFragment? = supportFragmentManager.findFragmentByTag("settings") as? BaseFragment
        if(fragment == null) fragment  = SettingsFragment.newInstance()
        addFragment(fragment, "settings")
    }

    /**
     * replace removes whatever the container holds, and nothing is added to the back stack, so
     * onBackPressed handles going back. commit is applied asynchronously.
     */
    private fun addFragment(fragment: BaseFragment, type: String){
        currentFragment = type
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.fragmentContainer, fragment, type)
        transaction.commit()
    }

    private fun showOptionMenu(){
        val popupMenu =  PopupMenu(this, optionMenu)
        val inflater = popupMenu.menuInflater
        // Account type "normal" selects menu_profile_normal; any other value uses menu_profile.
        if(sessionHandler.getAccountType() == "normal")
            inflater.inflate(R.menu.menu_profile_normal, popupMenu.menu)
        else
            inflater.inflate(R.menu.menu_profile, popupMenu.menu)

        popupMenu.setOnMenuItemClickListener {
            if(it.itemId == R.id.action_edit) openScreen(EditActivity::class.java)
            else if(it.itemId == R.id.action_update_image) onClickChangeProfileImg()
            else if(it.itemId == R.id.action_change_password) openScreen(ChangePswdActivity::class.java)
            // Returning true marks every item click as handled, including items matched by none of
            // the branches.
            true
        }
        popupMenu.show()
    }

    private fun showLogoutDialog(){
        AlertDialog(this).setMessage(getString(R.string.do_you_want_to_logout), getString(R.string.confirm_logout))
            .setAction(View.OnClickListener {
                // The logout request's callback runs whether or not the server reports an error,
                // so local logout always proceeds once the call completes.
                logoutBackground {
                    sessionHandler.clear()
                    val bundle = Bundle().apply {
                        putBoolean("open_as_login", true)
                    }
                    openScreen(SplashActivity::class.java, bundle)
                    finish()
                }
            }, getString(R.string.yes_logout))
            .setFailureAction(null, getString(R.string.no))
            .show()
    }

    /**
     * Back order: close an open drawer first, then send any non-home screen back to home, and only
     * exit from home.
     */
    override fun onBackPressed() {
        if(drawer_layout.isDrawerOpen(Gravity.START))
            drawer_layout.closeDrawer(Gravity.START)
        else if(currentFragment != "home")
            setupHomeFragment()
        else
            super.onBackPressed()
    }

    /**
     * The response JSON and error are ignored; successAction runs after the progress indicator is
     * hidden.
     */
    internal fun logoutBackground(successAction: () -> Unit){
        showProgress()
        APIManager(this@MainActivity).userLogout(object: APIInteractionListener{
            override fun onCompleteTask(json: JSONObject?, error: String?) {
                hideProgress()
                successAction()
            }
        })
    }

    private fun onClickChangeProfileImg(){
        // The callback's argument is the grant result; when it is false, a dialog offers to open
        // the app's system settings.
        requestPermission(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            if(it) triggerImagePicker()
            else {
                AlertDialog(this).setMessage("You have to enable the permission to access storage.", "Enable permissions!")
                    .setAction(View.OnClickListener {
                        openAppSystemSettings(context)
                    })
                    .setFailureAction()
                    .show()
            }
        }
    }

    /**
     * The picker branch relies only on data carrying a uri, so a result without one is ignored.
     * The crop branch also needs RESULT_OK and a non-null intent.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode == reqCodeImagePicker){
            val imagePath = data?.data
            if(imagePath != null) {
                val intent = Intent(this, ImageCropperActivity::class.java)
                intent.putExtra("image_uri", imagePath)
                startActivityForResult(intent, reqCodeCrop)
            }
        } else if(requestCode == reqCodeCrop && resultCode == Activity.RESULT_OK && data != null) {
            val imgUri = data.getParcelableExtra<Uri>("image_uri")
            updateProfilePic(imgUri)
        }
    }

    /**
     * FilePath.getPath failures are caught and leave file null, which ends in a toast before any
     * upload starts.
     */
    private fun updateProfilePic(imgUri: Uri){
        var file: File? = null
        try {
            file = File(FilePath.getPath(context, imgUri))
        } catch (e: Exception){
            e.printStackTrace()
        }

        if(file == null) {
            Toast.makeText(context, getString(R.string.failed_to_update_profile_image), Toast.LENGTH_SHORT).show()
            return
        }
        // Extra form field sent alongside the image file and the session parameters.
        val params = HashMap<String, String>()
        params["img_type"] = "user_image"

        // Progress values are only logged. The progress indicator is shown before execute and
        // hidden on completion; an error takes precedence over any JSON.
        MultipartUpload.getInstance(Urls.upload_image, file, sessionHandler.getSessionParams(), params)
            .setProgressUpdator(object : ProgressUpdater {
                override fun onChangeProgress(progress: Float) {
                    Config.logMessage("Progress is : $progress")
                }
            }).apply {
                showProgress()
                setListener(object: APIInteractionListener{
                    override fun onCompleteTask(json: JSONObject?, error: String?) {
                        hideProgress()
                        if(error != null) {
                            Toast.makeText(context, error, Toast.LENGTH_SHORT).show()
                            return
                        }
                        if(json != null){
                            // getString throws JSONException if the response lacks "image"; on
                            // success the new path is stored in the session before the views are
                            // refreshed.
                            val imgPath = json.getString("image")
                            sessionHandler.setUserImage(imgPath)
                            notifyUserInfoChanged()
                        }
                    }
                })
                execute()
        }
    }

    /**
     * The safe cast yields null when no account fragment is attached, so only the drawer is
     * refreshed in that case.
     */
    private fun notifyUserInfoChanged(){
        val accountFragment = supportFragmentManager.findFragmentByTag("account") as? AccountFragment
        accountFragment?.setUserDetails()
        drawerFragment.setUserDetails()
    }


    /**
     * Fills a bottom sheet from the config object. redeem_desc is formatted with the minimum
     * redeem limit, the point value and the currency string for 1; getString throws if any key is
     * missing.
     */
    internal fun showReferralPointDetails(config: JSONObject){
        val bottomSheetDialog = BottomSheetDialog(this)
        val sheetView = LayoutInflater.from(this).inflate(R.layout.layout_referral_point_details, null)
        val balanceTV = sheetView.findViewById<TextView>(R.id.balanceTV)
        val redeemDescTV = sheetView.findViewById<TextView>(R.id.redeemDescTV)
        balanceTV.text = config.getString("referral_points")
        redeemDescTV.text = getString(R.string.redeem_desc, config.getString("min_redeem_limit"),
            config.getString("point_value"), Config.getCurrencyFormatedString(1))
        bottomSheetDialog.setContentView(sheetView)
        bottomSheetDialog.show()
    }

    /**
     * Triggered from the refer-and-earn fragment's view details action. An error shows an alert,
     * empty user details show the session expiry dialog, and otherwise the referral points are
     * saved and the sheet is shown.
     */
    private fun getConfig(){
        showProgress()
        APIManager(this).jsonObjectRequest(Urls.get_config, null,
            object: APIInteractionListener{
                override fun onCompleteTask(json: JSONObject?, error: String?) {
                    hideProgress()
                    if(error != null){
                        AlertDialog.create(context, error)
                        return
                    }
                    if(json != null){
                        val user = json.getJSONObject("user_details")
                        // empty user details means the session is no longer valid
                        if(user.length() == 0) {
                            AlertDialog.create(
                                context,
                                context.getString(R.string.session_expiry_message),
                                View.OnClickListener {
                                    // Same exit path as logout: clear the session, open the splash
                                    // screen in login mode and finish.
                                    sessionHandler.clear()
                                    val bundle = Bundle().apply {
                                        putBoolean("open_as_login", true)
                                    }
                                    openScreen(SplashActivity::class.java, bundle)
                                    finish()
                                },
                                getString(R.string.login_now),
                                getString(R.string.session_expired)
                            )
                            return
                        }
                        val config = json.getJSONObject("config")
                        // The config is read twice: "referral_point" is stored in the session as
                        // an int here, while the sheet displays "referral_points" as a string.
                        sessionHandler.setReferralPoint(config.getInt("referral_point"))
                        showReferralPointDetails(config)
                    }
                }
            })
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the dot whenever the activity comes back to the foreground, for example after
        // the notifications screen closes.
        checkForNotification()
    }

    private fun checkForNotification(){
        // On the account screen the action button opens the profile menu rather than
        // notifications, so the dot is hidden there even when a new notification exists.
        if(sessionHandler.hadNewNotification() && currentFragment != "account") notificIndicator.show()
        else notificIndicator.hide()
    }
}
