/*
 * Lets the user set an end moment with a 24-hour TimePicker, and change its date through a text
 * field that opens a calendar dialog. One Calendar, cal, is shared by every listener, and each
 * change is written to "endtime" in the "timeval" preferences. On creation cal is the current
 * time, or a one-time "sql_date" plus "sql_timelong" minutes. The date text follows cal whenever
 * the date moves.
 */
package com.example.timeinwork

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.icu.text.SimpleDateFormat
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CalendarView
import android.widget.TextView
import android.widget.TimePicker

import androidx.fragment.app.Fragment

import java.util.Calendar
import java.util.Date

//计时框
class end_time : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.time_s, container, false)
        view.findViewById<TimePicker>(R.id.time_picker).setIs24HourView(true)
        val share = context!!.getSharedPreferences("timeval", Context.MODE_PRIVATE)
        val edit = share.edit()
        var cal = Calendar.getInstance()
        cal.time = Date()
        // Only seconds and milliseconds are fixed here. Hour and minute stay at the current time.
        cal[Calendar.SECOND] = 59
        cal[Calendar.MILLISECOND] = 0
        //设置时间为创建时时间
        //将时间保存到缓存中
        edit.putLong("endtime", cal.time.time)
        edit.commit()
        // Example: "sql_date" at 23:00 with "sql_timelong" 120 gives 01:00 the next day, and the
        // date text shows that next day. Only "sql_date" is reset afterwards.
        if (share.getLong("sql_date", 0) > 0) {
            //检测sql date缓存和当前分钟
            cal.time = Date(share.getLong("sql_date", 0) + share.getLong("sql_timelong", 0) * DateUtils.MINUTE_IN_MILLIS)
            // The hour and minute are set before the change listener is attached, so this does not
            // go through the midnight check.
            view.findViewById<TimePicker>(R.id.time_picker).hour = cal[Calendar.HOUR_OF_DAY]
            view.findViewById<TimePicker>(R.id.time_picker).minute = cal[Calendar.MINUTE]
            edit.putLong("endtime", cal.time.time)
            edit.putLong("sql_date", 0)
            edit.commit()
        }
        view.findViewById<TextView>(R.id.end_day).text =
            SimpleDateFormat("yyyy-MM-dd").format(cal.time)

        //当切换小时
        var timeTemp = cal[Calendar.HOUR_OF_DAY]
        view.findViewById<TimePicker>(R.id.time_picker).setOnTimeChangedListener { _, hour, minute ->
            //如果当前时为0点，并且之前的为23点，则将时间+1天
            if (hour == 0 && timeTemp == 23) {
                cal.add(Calendar.DATE,1)
                view.findViewById<TextView>(R.id.end_day).text =
                    SimpleDateFormat("yyyy-MM-dd").format(cal.time)
                println("增加一天")
            }else if(hour == 23 && timeTemp == 0){
                cal.add(Calendar.DATE,-1)
                view.findViewById<TextView>(R.id.end_day).text =
                    SimpleDateFormat("yyyy-MM-dd").format(cal.time)
                println("减少一天")
            }
            //设置当前为之前时间
            timeTemp = hour
            // The day shift is applied first, then hour and minute are set on the shifted date.
            // The result is saved.
            cal.set(Calendar.HOUR_OF_DAY, hour)
            cal.set(Calendar.MINUTE, minute)
            //设置值到时间
            edit.putLong("endtime", cal.time.time)
            edit.commit()


        }
        view.findViewById<TextView>(R.id.end_day).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                lateinit var alert: AlertDialog
                val cal_time = layoutInflater.inflate(R.layout.cal_day, null)
                val calender = cal_time.findViewById<CalendarView>(R.id.date_time)
                //打开对话框显示对话框时日历的时间
                calender.setDate(cal.time.time)
                // pick starts as a full copy of cal, and set(year, month, day) only changes the
                // date fields. A confirmed date therefore keeps the hour and minute from the
                // picker.
                val pick = cal.clone() as Calendar
                cal_time.findViewById<CalendarView>(R.id.date_time).setOnDateChangeListener(object :

                    CalendarView.OnDateChangeListener {
                    override fun onSelectedDayChange(
                        p0: CalendarView,
                        year: Int,
                        month: Int,
                        day: Int
                    ) {
                        println(day)
                        // The picked day goes into pick; cal and endtime take it only when the
                        // positive button is pressed, so cancelling leaves them as they were.
                        pick.set(year, month, day)
                    }
                })
                // "取消" has no listener, so it only closes the dialog and leaves pick unused.
                alert = AlertDialog.Builder(this@end_time.context).setView(cal_time)
                    .setPositiveButton("确定", object : DialogInterface.OnClickListener {
                        override fun onClick(p0: DialogInterface?, p1: Int) {
                            // Confirming copies the picked date into cal, refreshes the text and
                            // saves it. timeTemp does not change, because the hour is the same.
                            cal.time = pick.time
                            view.findViewById<TextView>(R.id.end_day).text =
                                SimpleDateFormat("yyyy-MM-dd").format(cal.time)
                            edit.putLong("endtime", cal.time.time)
                            edit.commit()
                        }
                    }).setNeutralButton("取消", null).create()
                alert.show()
            }
        })

        return view
    }
}
