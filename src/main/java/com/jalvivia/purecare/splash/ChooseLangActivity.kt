/*
 * Shows two language choices; tapping either passes its code to setLanguage, then reopens
 * SplashActivity with the open_as_login flag and finishes this screen.
 */
package com.jalvivia.purecare.splash

import android.os.Bundle
import com.jalvivia.purecare.BaseActivity
import com.jalvivia.purecare.R
import kotlinx.android.synthetic.main.activity_choose_lang.*

class ChooseLangActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_lang)

        setSupportActionBar(toolbar)
    }

    override fun loadResources() {
        super.loadResources()

        arabicLangTV.setOnClickListener {
            onSelectLanguage("ar")
        }

        englishLangTV.setOnClickListener {
            onSelectLanguage("en")
        }
    }

    private fun onSelectLanguage(lang: String) {
        setLanguage(lang)

        val bundle = Bundle()
        // SplashActivity checks only whether this key is present, not its value, and then shows
        // the intro pages instead of waiting for config.
        bundle.putBoolean("open_as_login", true)
        openScreen(SplashActivity::class.java, bundle)
        finish()
    }
}
