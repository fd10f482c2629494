package com.example.timeinwork

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class TitleFragmentPagesAdapter(fm: FragmentManager, private val titles: List<String>) :
    FragmentPagerAdapter(fm) {

//    返回两个Fragment
    override fun getItem(position: Int): Fragment {
        // Only positions 0 and 1 have their own pages; any other position gets a new start_day.
        return when(position){
            0 -> start_day()
            1 -> end_day()
            else -> start_day()
        }
    }

    /**
     * The page count follows the titles list, not the two fragments above.
     */
    override fun getCount(): Int {
        return titles.size
    }

    override fun getPageTitle(pos : Int): CharSequence {
        return titles.get(pos)
    }
}
