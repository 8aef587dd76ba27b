/*
 * Wraps one service category from the product JSON and gives its display name and its pair of
 * icons. The English name comes from cat_name. The Arabic name uses cat_name_ar when present and
 * otherwise falls back to cat_name, and name picks English only when the selected language is
 * "en". Icons are chosen by the lower-cased English name, and any unrecognised name gets the same
 * icons as "washing". A missing cat_id or cat_name throws from getString.
 */
package com.jalvivia.purecare.purchase

import com.jalvivia.purecare.LaundryApp
import com.jalvivia.purecare.R

import org.json.JSONObject

class ServiceItem(val json: JSONObject) {
    val id = json.getString("cat_id")
    private val englishName = json.getString("cat_name")
    var nameAR = json.getString("cat_name")
    var isSelected: Boolean = false
    var srcNormal = 0
    var srcSelected = 0

    val name: String
        get() = if (LaundryApp.selectedLang == "en") {
            englishName
        } else {
            nameAR
        }

    init {
        if (json.has("cat_name_ar")) {
            nameAR = json.getString("cat_name_ar")
        }
        when (englishName.toLowerCase()) {
            "ironing" -> {
                srcNormal = R.drawable.ic_iron_black
                srcSelected = R.drawable.ic_iron_white
            }
            "washing" -> {
                srcNormal = R.drawable.ic_wash_fold_black
                srcSelected = R.drawable.ic_wash_fold_white
            }
            "drycleaning" -> {
                srcNormal = R.drawable.ic_dry_clean_black
                srcSelected = R.drawable.ic_dry_clean_white
            }
            else -> {
                srcNormal = R.drawable.ic_wash_fold_black
                srcSelected = R.drawable.ic_wash_fold_white
            }
        }
    }

}
