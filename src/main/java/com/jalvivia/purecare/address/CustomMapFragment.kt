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

    private var mapWrapperLayout: MapWrapperLayout? = null
    private var onDragListener: MapWrapperLayout.OnDragListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val mapView = super.onCreateView(inflater, container, savedInstanceState)
        val wrapper = MapWrapperLayout(requireActivity())
        wrapper.addView(mapView)
        // A listener set before the view existed is handed over now.
        onDragListener?.let { wrapper.setOnDragListener(it) }
        mapWrapperLayout = wrapper
        return wrapper
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mapWrapperLayout = null
    }

    /**
     * The listener is kept, so it also applies to a view created after this call.
     */
    fun setOnDragListener(listener: MapWrapperLayout.OnDragListener) {
        onDragListener = listener
        mapWrapperLayout?.setOnDragListener(listener)
    }
}
