/*
 * Callback through which the service list reports the position of a tapped service.
 */
package com.jalvivia.purecare.purchase

interface ServiceInteractionListener {
    fun onSelectService(position: Int)
}
