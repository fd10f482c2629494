/*
 * Supplies the pages of a tabbed FragmentPagerAdapter, titling each page with the tab string at
 * the same position.
 */
package com.example.timeinwork.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * FragmentPagerAdapter 用于实现切换效果
 */

class MyAdapter(fm:FragmentManager,var tabs:ArrayList<String>) : FragmentPagerAdapter(fm){
    private var mFragmentList:List<Fragment>? = null
    /**
     * Must run before the pager asks for pages; until then getItem and getCount throw on the null
     * list.
     */
    fun setFragments(fragments: ArrayList<Fragment>){
        this.mFragmentList = fragments
    }

    override fun getItem(position: Int): Fragment {
        return mFragmentList!![position]
    }

    /**
     * Tabs is read by fragment position, so it needs at least as many entries as the fragment
     * list.
     */
    override fun getPageTitle(position: Int): CharSequence {
        return tabs[position]
    }

    override fun getCount(): Int {
        return mFragmentList!!.size
    }


}
