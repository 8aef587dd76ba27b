/*
 * Shows the settings screen. onCreate sets up the shared schedule layout and the toolbar, and
 * loadResources places a single SettingsFragment in the container.
 */
package com.jalvivia.purecare.settings

import android.os.Bundle
import com.jalvivia.purecare.BaseActivity
import com.jalvivia.purecare.R
import com.jalvivia.purecare.setTitleFont
import kotlinx.android.synthetic.main.activity_schedule.*

/**
 * Hosts SettingsFragment, the way ScheduleActivity hosts ScheduleFragment (same layout).
 */
class SettingsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_schedule)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.settings)
        // Runs after the title is set, because setTitleFont restyles only the child whose text
        // equals the current title.
        toolbar.setTitleFont(R.font.regular)
    }

    override fun loadResources() {
        super.loadResources()
        // Skips the add when a fragment already sits in the container, so a restored or repeated
        // call never stacks a second SettingsFragment.
        if (supportFragmentManager.findFragmentById(R.id.fragmentContainer) == null)
            supportFragmentManager.beginTransaction()
                .add(R.id.fragmentContainer, SettingsFragment())
                .commit()
    }
}
