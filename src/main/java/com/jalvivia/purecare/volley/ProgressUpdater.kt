/*
 * Callback that receives progress updates as a Float value.
 */
package com.jalvivia.purecare.volley

interface ProgressUpdater {
    fun onChangeProgress(progress: Float)
}
