/*
 * Drives a full start of the app under Robolectric and records each screen it reaches. start
 * launches the launcher activity, then walks the language choice, splash and login screens. Each
 * step takes the activity the previous one started, through next. open builds that activity,
 * prints its visible texts and draws it into a numbered PNG. The screens counter numbers the files
 * in visit order, so the third screen reached is saved with the prefix 3-.
 */
package com.jalvivia.purecare

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.jalvivia.purecare.loginSignup.LoginActivity
import com.jalvivia.purecare.splash.ChooseLangActivity
import com.jalvivia.purecare.splash.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Starts the app as a user would: the backend stand-in, then the launcher activity pointed at it.
 * Each screen reached is printed (its texts) and saved as a PNG under target/screens. Logs in with
 * -Dpurecare.mobile / -Dpurecare.password (9 digits, without the leading 2), by default the
 * stand-in's seeded account. Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private var screens = 0

    @Test
    fun start() {
        // Reading the backend here starts it and sets its address before the app makes its first
        // request.
        println("Backend stand-in at " + TestBackend.backend.baseUrl())
        val app = RuntimeEnvironment.getApplication()
        var activity: Activity = open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        // The main looper is paused under Robolectric, so delayed work in these six seconds runs
        // only because of this idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        // next returns the same activity when nothing was started, so each if below simply skips a
        // screen that was not reached.
        activity = next(activity) // the language screen on a first start
        if (activity is ChooseLangActivity) {
            activity.findViewById<View>(R.id.englishLangTV)!!.performClick()
            activity = next(activity)
        }
        if (activity is SplashActivity) {
            activity.findViewById<View>(R.id.signInButton)!!.performClick()
            activity = next(activity)
        }
        if (activity is LoginActivity) {
            activity.findViewById<com.jalsanix.widgets.CustomET>(R.id.mobileET)!!.setText(System.getProperty("purecare.mobile", "790000001"))
            activity.findViewById<com.jalsanix.widgets.CustomET>(R.id.passwordET)!!.setText(System.getProperty("purecare.password", "demo123"))
            activity.findViewById<View>(R.id.signInButton)!!.performClick()
            // peek leaves the started intent in place for next to take. If the activity only
            // finishes and starts nothing, next returns it unchanged.
            waitUntil { shadowOf(activity).peekNextStartedActivity() != null || activity.isFinishing }
            next(activity)
        }
    }

    private fun next(from: Activity): Activity {
        val intent = shadowOf(from).nextStartedActivity ?: return from
        return open(intent)
    }

    private fun open(intent: Intent): Activity {
        val cls = Class.forName(intent.component!!.className)
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(cls as Class<Activity>, intent).setup().visible().get()
        // The condition is already true, so this only idles the main looper once before the screen
        // is read.
        waitUntil(2000) { true }
        val name = cls.simpleName
        println("== $name")
        val texts = ArrayList<String>()
        collect(activity.window.decorView, texts)
        texts.forEach { println("   $it") }
        val decor = activity.window.decorView
        // The decor has a size only after visible() attached and laid it out; a zero width or
        // height would make createBitmap throw.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val file = File("target/screens/${++screens}-$name.png")
        file.parentFile!!.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   (screen saved to $file)")
        return activity
    }

    private fun collect(view: View, texts: MutableList<String>) {
        // A view that is not visible hides its whole subtree, so neither it nor its children are
        // read.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) texts.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i), texts)
    }
}
