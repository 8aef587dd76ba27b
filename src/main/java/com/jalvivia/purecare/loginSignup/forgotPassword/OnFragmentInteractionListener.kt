/*
 * Callbacks that a hosting activity implements to receive each reset stage's result.
 */
package com.jalvivia.purecare.loginSignup.forgotPassword

interface OnFragmentInteractionListener {
    fun onCompleteFirstStage(otpId: String, encodedMobile: String, mobile: String)

    fun onCompleteSecondStage(otpExpiryStatus: Boolean)
}
