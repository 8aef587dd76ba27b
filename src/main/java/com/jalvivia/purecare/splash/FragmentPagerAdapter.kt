/*
 * Pager adapter whose pages are the fragments added through addFragment, in call order, so
 * position i returns the i-th added instance rather than a new one. setSearch puts a search key
 * into every ItemListFragment in the list, but starts search() only on the one at currentPosition;
 * the others just store the key.
 */
package com.jalvivia.purecare.splash

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import com.jalvivia.purecare.BaseFragment
import com.jalvivia.purecare.purchase.ItemListFragment

class FragmentPagerAdapter(fragmentManager: FragmentManager) : FragmentStatePagerAdapter(fragmentManager) {

    private val dataList: ArrayList<BaseFragment> = ArrayList()

    fun addFragment(fragment: BaseFragment) {
        dataList.add(fragment)
    }

    fun setSearch(key: String, currentPosition: Int) {
        for (i in 0 until dataList.size) {
            val fragment = dataList[i]

            if (fragment is ItemListFragment) {
                fragment.searchKey = key

                // Example: with list pages at 0, 1 and 2 and currentPosition 1, all three get the
                // key, but only index 1 searches now.
                if (i == currentPosition) {
                    fragment.search()
                }
            }
        }
    }

    override fun getItem(position: Int): Fragment {
        return dataList[position]
    }

    override fun getCount(): Int {
        return dataList.size
    }
}
