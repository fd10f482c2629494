/*
 * Shows a calendar for picking an end date and stores the chosen moment as milliseconds under
 * "enddate" in the "timeval" preferences. On creation it stores today at 23:59, unless a one-time
 * "sql_enddate" value is present. In that case it stores that value and its own time of day, moves
 * the calendar to it and clears it. After that, each day the user picks is written at once.
 */
package com.example.timeinwork

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CalendarView

import androidx.fragment.app.Fragment

import java.util.Calendar
import java.util.Date

//日期选择框
class end_day : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.day_s, container, false)
        val share = context!!.getSharedPreferences("timeval", Context.MODE_PRIVATE)
        val edit = share.edit()
        var cal = Calendar.getInstance()
        cal.time = Date()
        //设置时间为创建时时间，并把时分设为当天最后一分钟
        cal[Calendar.HOUR_OF_DAY] = 23
        cal[Calendar.MINUTE] = 59
        cal[Calendar.SECOND] = 0
        cal[Calendar.MILLISECOND] = 0
        // This runs after the 23:59 setting, so a stored "sql_enddate" replaces the time of day as
        // well. It is reset to 0, so only the next creation uses it.
        if (share.getLong("sql_enddate", 0) > 0) {
            //检测sql date缓存并同步日历
            cal.time = Date(share.getLong("sql_enddate", 0))
            val calender: CalendarView = view.findViewById(R.id.date_pick)
            calender.date = cal.timeInMillis
            edit.putLong("sql_enddate", 0)
            edit.commit()
        }
        //将时间保存到缓存中
        edit.putLong("enddate", cal.time.time)
        edit.commit()
        //当切换日期时
        val calender: CalendarView = view.findViewById(R.id.date_pick)
        // A picked day keeps the hour and minute already in cal. This is 23:59, or the time taken
        // from "sql_enddate".
        calender.setOnDateChangeListener(object : CalendarView.OnDateChangeListener {
            override fun onSelectedDayChange(
                p0: CalendarView,
                year: Int,
                month: Int,
                day: Int
            ) {
                // CalendarView and Calendar both count months from 0, so month is passed through
                // unchanged.
                cal[Calendar.YEAR] = year
                cal[Calendar.MONTH] = month
                cal[Calendar.DATE] = day
                //设置值到时间
                edit.putLong("enddate", cal.time.time)
                edit.commit()
            }
        })
        return view
    }
}
