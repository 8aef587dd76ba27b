/*
 * Holds app-wide constants and small helpers: logging that is silenced while productionMode is
 * true, random string generation, and currency text formatting.
 */
package com.jalvivia.purecare

import android.util.Log

object Config {

    public const val baseUrl = "https://laundry.example/purecare_api/"


    public const val notificChannel : String = "purecare_notification_channel"
    public const val prefName = "purecare_session_key"
    public const val fcmGeneralChannel = "general_notification"

    public const val productionMode = true
    public const val canceledOrderStageId = 7


    fun logMessage(message: String) {
        if (!productionMode) {
            Log.i("ThawaniConfig", message)
        }

    }

    /**
     * Shuffles the source characters and keeps the first size of them, so no position is used
     * twice; size must be between 0 and the source length, or subList throws.
     */
    fun random(size: Int): String {
        val source = "A1BCDEF4G0H8IJKLM7NOPQ3RST9UVWX52YZab1cd60ef2ghij3klmn49opq5rst6uvw7xyz8"
        return source.toCollection(ArrayList()).shuffled().subList(0, size).joinToString("")
    }

    fun getCurrencyFormatedString(amount :  Any) : String{
        return "$amount JD"
    }
}
