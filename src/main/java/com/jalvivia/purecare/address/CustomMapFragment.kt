/*
 * Wraps the map's own view in a MapWrapperLayout and hands a drag listener to that wrapper.
 */
package com.jalvivia.purecare.address

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.maps.SupportMapFragment

/**
 * Map fragment of the address picker. Its view is the map's own view wrapped in a MapWrapperLayout,
 * so every touch on the map reaches the drag listener before the map handles it.
 */
class CustomMapFragment : SupportMapFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val wrapper = MapWrapperLayout(requireActivity())
        wrapper.addView(super.onCreateView(inflater, container, savedInstanceState))
        return wrapper
    }

    /**
     * Valid only after onCreateView has returned, since view is the wrapper from then on; before
     * that, casting the null view fails.
     */
    fun setOnDragListener(listener: MapWrapperLayout.OnDragListener) {
        (view as MapWrapperLayout).setOnDragListener(listener)
    }
}
