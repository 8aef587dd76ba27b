/*
 * Shared base for the app's fragments. It obtains a SessionHandler when attached and keeps the
 * hosting BaseActivity for language lookups. It stores the created view, runs the loadResources
 * hook and manages its own progress dialog.
 */
package com.jalvivia.purecare

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.View
import com.jalsanix.widgets.ProgressBar
import kotlin.UninitializedPropertyAccessException

open class BaseFragment : Fragment() {

    protected lateinit var contentView: View

    lateinit var sessionHandler: SessionHandler

    private var progressBar: ProgressBar? = null

    protected var baseActivity: BaseActivity? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Reuses the host activity's SessionHandler when the host is a BaseActivity that has
        // already set one; otherwise it builds a new one from the context.
        sessionHandler = if (context is BaseActivity) {
            baseActivity = context
            try {
                context.sessionHandler
            } catch(e: UninitializedPropertyAccessException) { // onAttach is call before base activity finish the onCreate to set sessionHandler
                SessionHandler(context)
            }
        }
        else {
            SessionHandler(context)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        contentView = view
        // Runs after contentView is set, so subclasses can use contentView inside loadResources,
        // and before super.onViewCreated.
        loadResources()
        super.onViewCreated(view, savedInstanceState)
    }

    open fun loadResources() {

    }

    /**
     * The fragment's view; throws when it has none.
     */
    fun requireView(): View {
        return view ?: throw IllegalStateException("Fragment $this did not return a View from onCreateView() or this was called before onCreateView().")
    }

    fun showProgress() {
        progressBar?.hide()
        if (context != null) {
            progressBar = ProgressBar(context!!)
        }
        progressBar?.show()
    }

    fun hideProgress() {
        progressBar?.hide()
        progressBar = null
    }

    fun getLanguage(): String {
        // Falls back to "en" when the fragment is not attached to a BaseActivity.
        return baseActivity?.getLanguage()?: "en"
    }

}
