/*
 * Keeps its context and reports whether it is an activity still able to show a dialog; any other
 * context, such as the application, gives false.
 */
package com.jalsanix.widgets.picker

import android.app.Activity
import android.content.Context

/**
 * Base of the widgets that open a dialog for a context.
 */
open class Sara(private val owner: Context) {

    /**
     * True when a dialog can be shown for the context: an activity that is neither finishing nor
     * destroyed.
     */
    fun getStatus(): Boolean {
        return owner is Activity && !owner.isFinishing && !owner.isDestroyed
    }
}
