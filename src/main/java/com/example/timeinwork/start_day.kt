/*
 * Shows a calendar for picking a start date and stores midnight of that day as milliseconds under
 * "startdate" in the "timeval" preferences. The first day is today. A nonzero "start_out" from the
 * "set" preferences replaces it, and a one-time "sql_startdate" replaces both, since it is checked
 * last. The time fields are zeroed after the source is chosen, and the listener only changes the
 * date. So every stored value is 00:00 of the selected day.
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
class start_day : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.day_s, container, false)
        val share = context!!.getSharedPreferences("timeval", Context.MODE_PRIVATE)
        val edit = share.edit()
        var cal = Calendar.getInstance()
        cal.time = Date()
        //设置时间为创建时时间
        val share2 = view.context.getSharedPreferences("set", Context.MODE_PRIVATE)
        val edit2 = share2.edit()
        // "start_out" is read on each creation. It is cleared only together with the "date_stop"
        // flag, so when the flag is set it is used this once and not again.
        if (share2.getLong("start_out", 0) > 0) {
            //检测start_out缓存并同步日历
            cal.time = Date(share2.getLong("start_out", 0))
            val calender: CalendarView = view.findViewById(R.id.date_pick)
            calender.date = share2.getLong("start_out", 0)
        }
        if (share2.getBoolean("date_stop", false)) {
            //刷新缓存
            edit2.putLong("start_out", 0)
            edit2.putBoolean("date_stop",false)
            edit2.commit()
        }
        // "sql_startdate" is reset to 0 after use, so it affects one creation only.
        if (share.getLong("sql_startdate", 0) > 0) {
            //检测sql date缓存并同步日历
            cal.time = Date(share.getLong("sql_startdate", 0))
            val calender: CalendarView = view.findViewById(R.id.date_pick)
            calender.date = cal.timeInMillis
            edit.putLong("sql_startdate", 0)
            edit.commit()
        }
        // Example: a stored timestamp at 14:35 on some day becomes 00:00 of that same day before
        // it is saved.
        cal[Calendar.HOUR_OF_DAY] = 0
        cal[Calendar.MINUTE] = 0
        cal[Calendar.SECOND] = 0
        cal[Calendar.MILLISECOND] = 0
        //设置好时间后就把时分秒毫秒全部设置为0
        //将时间保存到缓存中
        edit.putLong("startdate", cal.time.time)
        edit.commit()
        //当切换日期时
        val calender: CalendarView = view.findViewById(R.id.date_pick)
        calender.setOnDateChangeListener(object : CalendarView.OnDateChangeListener {
            override fun onSelectedDayChange(
                p0: CalendarView,
                year: Int,
                month: Int,
                day: Int
            ) {
                // Months are 0-based on both sides, and the hour stays 0, so this stores midnight
                // of the picked day.
                cal[Calendar.YEAR] = year
                cal[Calendar.MONTH] = month
                cal[Calendar.DATE] = day
                //设置值到时间
                edit.putLong("startdate", cal.time.time)
                edit.commit()
            }
        })
        return view
    }
}
