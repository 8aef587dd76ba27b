package com.jalvivia.purecare.home.orders

/**
 * Bundle keys written by newInstance and read back in onCreate; both must match.
 */
internal const val ARG_PARAM1 = "param1"
internal const val ARG_PARAM2 = "param2"
