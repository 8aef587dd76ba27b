/*
 * Screen that hosts a ScheduleFragment under a toolbar titled for scheduling a wash.
 */
package com.jalvivia.purecare

import android.os.Bundle
import com.jalvivia.purecare.home.ScheduleFragment
import kotlinx.android.synthetic.main.activity_schedule.*

class ScheduleActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_schedule)
        setSupportActionBar(toolbar) // attaching the toolbar with activity
        supportActionBar?.setDisplayHomeAsUpEnabled(true);
        supportActionBar?.title = getString(R.string.schedule_your_wash) // setting the title on toolbar
        toolbar.setTitleFont(R.font.regular)
    }

    // Reads the type extra, which is null when the intent lacks it, and passes it unchanged to
    // ScheduleFragment.newInstance.
    override fun loadResources() {
        super.loadResources()
        val orderType = intent.getStringExtra("type")

        val fragment = ScheduleFragment.newInstance(orderType)

        // The fragment is added rather than replaced, so each run of this method stacks another
        // one in fragmentContainer.
        var transaction = supportFragmentManager.beginTransaction()
        transaction.add(R.id.fragmentContainer, fragment)
        transaction.commit()
    }
}
