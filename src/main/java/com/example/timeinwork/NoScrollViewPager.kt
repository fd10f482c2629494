/*
 * A ViewPager whose finger swiping stays off until setScroll(true) is called. Touch handling and
 * touch interception reach ViewPager only while isScroll is true; otherwise both return false,
 * leaving the touch to other views.
 */
package com.example.timeinwork

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

class NoScrollViewPager : androidx.viewpager.widget.ViewPager {

    constructor(context: Context):super(context)
    constructor(context: Context, attrs: AttributeSet):super(context, attrs)
    /**
     * Starts false, so a new pager ignores swipes.
     */
    private var isScroll = false

//   是否可以滑动
    fun setScroll(scroll : Boolean){
        this.isScroll = scroll
    }

//    触摸是否可以滑动
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (isScroll){
            return super.onTouchEvent(event)
        }else {
            return false
        }
    }

//    触摸是否拦截事件
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        if (isScroll){
            return super.onInterceptTouchEvent(event)
        }else {
            return false
        }
    }
}
