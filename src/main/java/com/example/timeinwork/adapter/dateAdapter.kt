/*
 * Shows a list of dateInfo records as rows and reacts to taps on those rows. getView inflates the
 * date_show layout only when no recycled view is passed in, and keeps its views in a ViewHolder
 * stored as the view tag. Each row shows the start and end dates, the subjects, the time as hours
 * and minutes, the day and a 1-based row number. The adapter is also the click and long-click
 * listener, so it must be registered on the list for its toasts to show.
 */
package com.example.timeinwork.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.example.timeinwork.R
import java.text.SimpleDateFormat

/**
 * date adapter
 */
class dateAdapter(
    private val context: Context,
    private val records: List<dateInfo>
) :
    BaseAdapter(), AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    override fun getCount(): Int {
        return records.size
    }

    override fun getItem(position: Int): Any {
        return records[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val mHolder: ViewHolder

        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.date_show, null)

            mHolder = ViewHolder()

            mHolder.ll_item = view.findViewById(R.id.ll_item)
            mHolder.tv_startdate = view.findViewById(R.id.tv_startDate)
            mHolder.tv_subjects = view.findViewById(R.id.tv_subjects)
            mHolder.tv_enddate = view.findViewById(R.id.tv_enddate)
            mHolder.tv_time = view.findViewById(R.id.tv_time)
            mHolder.tv_day = view.findViewById(R.id.tv_day)
            mHolder.tv_num = view.findViewById(R.id.tv_num)

            view.tag = mHolder
        } else {
            // A recycled view carries the ViewHolder set as its tag when it was inflated, so the
            // view lookups are skipped.
            mHolder = convertView.tag as ViewHolder

            view = convertView
        }

        val record = records[position]

        // The pattern yields year-month-day with zero-padded fields; format takes the record value
        // as a Date or as a number of epoch milliseconds.
        val format = SimpleDateFormat("yyyy-MM-dd")
        mHolder.tv_startdate.text = format.format(record.startdate)
        mHolder.tv_enddate.text = format.format(record.enddate)
        mHolder.tv_subjects.text = record.subjects
        // record.time is split by 60 and the remainder is zero-padded to two digits, e.g. 125
        // shows as "2:05" and 130 as "2:10".
        if (record.time % 60 > 9) {
            mHolder.tv_time.text = (record.time / 60).toString() + ":" + (record.time % 60).toString()
        } else {
            mHolder.tv_time.text = (record.time / 60).toString() + ":0" + (record.time % 60).toString()
        }

        mHolder.tv_day.text = record.day.toString()
        // The position is 0-based, so the first row shows "1".
        mHolder.tv_num.text = (position + 1).toString()


        return view
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // A row toasts only when its remark is non-empty.
        if (position >= 0 && records[position].remark.length > 0) {
            Toast.makeText(context, "备注信息是：" + records[position].remark, Toast.LENGTH_LONG).show()
        }
    }

    override fun onItemLongClick(parent: AdapterView<*>, view: View, position: Int, id: Long): Boolean {
        // The position is shown as a 1-based row number. Returning true consumes the long press,
        // so no ordinary click follows it.
        Toast.makeText(context, "您长按了第" + (position + 1) + "行", Toast.LENGTH_LONG).show()
        return true
    }

    /**
     * Caches the views of one inflated row; every field is set before the holder is used as a tag.
     */
    inner class ViewHolder {
        lateinit var ll_item: LinearLayout
        lateinit var tv_startdate: TextView
        lateinit var tv_enddate: TextView
        lateinit var tv_subjects: TextView
        lateinit var tv_time: TextView
        lateinit var tv_day: TextView
        lateinit var tv_num: TextView
    }

}
