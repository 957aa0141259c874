/*
 * Supplies pager pages from fragments and titles held in two parallel lists, so page i shows
 * mFragments[i] titled mTitles[i]. A position past the end throws.
 */
package com.solnevik.rhythm.ui.main

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class FragmentAdapter(
    fm: FragmentManager
) : FragmentPagerAdapter(fm) {
    /**
     * Only addFragment adds entries, appending to both lists together, so the index of each
     * fragment always matches its title.
     */
    private val mFragments = mutableListOf<Fragment>()
    private val mTitles = mutableListOf<String>()

    fun addFragment(fragment: Fragment, title: String) {
        mFragments.add(fragment)
        mTitles.add(title)
    }

    override fun getItem(position: Int): Fragment {
        return mFragments[position]
    }

    override fun getCount(): Int {
        return mFragments.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return mTitles[position]
    }

    fun getTitle(position: Int) = mTitles[position]
}
