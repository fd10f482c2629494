/*
 * Keeps a chosen start date and time stored as "starttime" in the "timeval" preferences, rewriting
 * it on every change. On creation the value starts as the current minute. It is then replaced by a
 * positive "time_out" from the "set" preferences, and after that by a positive "sql_date", so
 * "sql_date" wins if both exist. One Calendar, cal, holds the moment, and both the time picker and
 * the date dialog edit it.
 */
package com.example.timeinwork

import android.app.AlertDialog
import android.content.Context
import android.icu.text.SimpleDateFormat
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CalendarView
import android.widget.TextView
import android.widget.TimePicker
import androidx.fragment.app.Fragment
import java.util.Calendar
import java.util.Date

class start_time : Fragment(){
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        var rootView = inflater.inflate(R.layout.time_s, container, false)
        rootView.findViewById<TimePicker>(R.id.time_picker).setIs24HourView(true)
        val time = context!!.getSharedPreferences("timeval",Context.MODE_PRIVATE)
        val time_up =time.edit()

        var currentDate = Date()
        val cal = Calendar.getInstance()
        cal.time = currentDate
        // Zeroing seconds and milliseconds matches the picker's minute resolution, so 09:41:37.250
        // is stored as 09:41:00.000.
        cal.set(Calendar.SECOND,0)
        cal.set(Calendar.MILLISECOND,0)
        currentDate=cal.time
        time_up.putLong("starttime",currentDate.time)
        time_up.commit()
        val set = rootView.context.getSharedPreferences("set", Context.MODE_PRIVATE)
        val time_set = set.edit()
        println(Date(set.getLong("time_out",0)))
        // A zero "time_out", which is also the default when the key is absent, means no saved
        // time. The picker is set before its listener is attached, so these calls write nothing.
        if(set.getLong("time_out",0)>0){
            cal.time = Date(set.getLong("time_out",0))
            rootView.findViewById<TimePicker>(R.id.time_picker).hour = cal.get(Calendar.HOUR_OF_DAY)
            rootView.findViewById<TimePicker>(R.id.time_picker).minute = cal.get(Calendar.MINUTE)
            currentDate = cal.time
            time_up.putLong("starttime",currentDate.time)
            time_up.commit()
            // When "time_stop" is set, the saved time is used once and then cleared, so the next
            // creation falls back to the current minute.
            if(set.getBoolean("time_stop",false)) {
                time_set.putLong("time_out",0)
                time_set.putBoolean("time_stop",false)
                time_set.commit()
            }
        }
        if(time.getLong("sql_date",0)>0){
            cal.time = Date(time.getLong("sql_date",0))
            rootView.findViewById<TimePicker>(R.id.time_picker).hour = cal.get(Calendar.HOUR_OF_DAY)
            rootView.findViewById<TimePicker>(R.id.time_picker).minute = cal.get(Calendar.MINUTE)
            currentDate = cal.time
            time_up.putLong("starttime",currentDate.time)
            time_up.commit()
        }
        val endDay = rootView.findViewById<TextView>(R.id.end_day)
        endDay.setText(SimpleDateFormat("yyyy-MM-dd").format(cal.time))
        // This is the picker's previous hour, read after the overrides so the first change is
        // compared with the hour shown.
        var last_time:Int = cal.get(Calendar.HOUR_OF_DAY)
        rootView.findViewById<TimePicker>(R.id.time_picker).setOnTimeChangedListener { _: TimePicker, hour: Int, minute: Int ->
            // Scrolling the hour past midnight moves the date forward or back by one day
            if(last_time ==23&&hour == 0 ){
                // Adding the day before setting the hour makes a move from 23:30 to 00:30 go
                // forward one hour instead of back twenty-three.
                cal.add(Calendar.DAY_OF_MONTH,1)
                rootView.findViewById<TextView>(R.id.end_day).setText(SimpleDateFormat("yyyy-MM-dd").format(cal.time))
                println("增加一天")
            } else if(last_time ==0&&hour == 23){
                cal.add(Calendar.DAY_OF_MONTH,-1)
                rootView.findViewById<TextView>(R.id.end_day).setText(SimpleDateFormat("yyyy-MM-dd").format(cal.time))
                println("减少一天")
            }
            last_time = hour
            cal.set(Calendar.HOUR_OF_DAY,hour)
            cal.set(Calendar.MINUTE,minute)
            currentDate = cal.time
            time_up.putLong("starttime",currentDate.time)
            time_up.commit()
        }
        rootView.findViewById<TextView>(R.id.end_day).setOnClickListener {
            var view= this@start_time.layoutInflater.inflate(R.layout.cal_day,null)
            view.findViewById<CalendarView>(R.id.date_time).date =cal.time.time
            // Cloning when the dialog opens keeps cal's current hour and minute in pick, and
            // cancelling leaves cal unchanged.
            val pick = cal.clone() as Calendar
            view.findViewById<CalendarView>(R.id.date_time).setOnDateChangeListener{ _: CalendarView, year: Int, month: Int, day: Int ->
                println(day)
                // Only pick changes here; cal and "starttime" take it only when the positive
                // button is pressed.
                pick.set(year, month, day)
            }
            val alter_cal :AlertDialog =AlertDialog.Builder(context)
                .setView(view)
                .setPositiveButton("确定")

                { p0, p1 ->
                    cal.time = pick.time
                    rootView.findViewById<TextView>(R.id.end_day).setText(SimpleDateFormat("yyyy-MM-dd").format(cal.time))
                    currentDate = cal.time
                    time_up.putLong("starttime",currentDate.time)
                    time_up.commit()
                }
                .setNeutralButton("取消",null)
                .create()
            alter_cal.show()
        }
        return rootView
    }
}
