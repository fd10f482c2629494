/*
 * Binds a list of records to rows of a list view and reacts to taps on those rows. getView
 * inflates the time_show layout for each new row, caches its six views in a ViewHolder kept in the
 * view's tag, and fills them from the record at that position. The same object is also the click
 * and long-click listener, and it reads remarks from the same records list, so it has to be
 * registered on the list view for those handlers to run.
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

class listAdapter(private val context: Context, private val records: List<UserInfo>) : BaseAdapter(),
    AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    override fun getCount(): Int {
        return records.size
    }

    override fun getItem(position: Int): Any {
        return records.get(position)
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Recycled rows arrive as convertView with their holder already in the tag, so findViewById
     * runs only when a new row is inflated.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        val holder: ViewHolder
        if (convertView == null) {

            convertView = LayoutInflater.from(context).inflate(R.layout.time_show, null)

            holder = ViewHolder()

            holder.ll_item = convertView.findViewById(R.id.ll_item)
            holder.tv_date = convertView.findViewById(R.id.tv_Date)
            holder.tv_subjects = convertView.findViewById(R.id.tv_subjects)
            holder.tv_timeinterval = convertView.findViewById(R.id.tv_timeinterval)
            holder.tv_time = convertView.findViewById(R.id.tv_time)
            holder.tv_num = convertView.findViewById(R.id.tv_num)


            convertView.tag = holder
        } else {
            holder = convertView.tag as ViewHolder

        }
        val record = records.get(position)


        holder.tv_date.text = SimpleDateFormat("yyyy-MM-dd").format(record.date)

        holder.tv_subjects.text = record.subjects

        // time is split by 60 into a leading and a trailing part, and the trailing part is
        // zero-padded to two digits, e.g. 125 gives 2:05 and 130 gives 2:10.
        if (record.time % 60 < 10)
            holder.tv_time.text = (record.time / 60).toString() + ":" + "0" + (record.time % 60).toString()
        else
            holder.tv_time.text = (record.time / 60).toString() + ":" + (record.time % 60).toString()


        holder.tv_timeinterval.text = record.timeinterval

        // Positions start at 0, but the row number shown starts at 1.
        holder.tv_num.setText((position + 1).toString())

        // convertView is non-null here because the null branch assigned the inflated view to it.
        return convertView!!
    }

    inner class ViewHolder {
        lateinit var ll_item: LinearLayout
        lateinit var tv_date: TextView
        lateinit var tv_subjects: TextView
        lateinit var tv_timeinterval: TextView
        lateinit var tv_time: TextView
        lateinit var tv_num: TextView
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // A toast appears only when the record has a non-empty remark, so taps on rows without one
        // do nothing.
        if (position >= 0 && records[position].remark.length > 0) {
            Toast.makeText(context, "备注信息是：" + records[position].remark, Toast.LENGTH_LONG).show()
        }
    }

    override fun onItemLongClick(parent: AdapterView<*>, view: View, position: Int, id: Long): Boolean {
        val text = "您长按了第${position + 1}行"
        Toast.makeText(context, text, Toast.LENGTH_LONG).show()
        // Returning true marks the long press as handled.
        return true
    }
}
