/*
 * Shows stored work records for one yearly window, or for a one-off date range taken from
 * preferences, in a list whose first header row holds a summary: the number of listed records and
 * the sum of their day counts. onCreateView loads the settings, adds the header rows and wires the
 * touch, click and context menu handlers. Each handler reloads data through list_show, which
 * queries the helper, filters and orders the records and writes the summary text. Horizontal
 * swipes change year_set, and a pull-down at the top resets it. The row a context menu was opened
 * on is kept in position and read later, when the chosen item edits or deletes that record.
 */
package com.example.timeinwork

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.example.timeinwork.adapter.dateAdapter
import com.example.timeinwork.adapter.dateDBHelper
import com.example.timeinwork.adapter.dateInfo

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * list_show needs mData and textMessage, and onCreateView assigns both before its first call.
 */
class daypager :Fragment() {
    private lateinit var mData: dateDBHelper
    private lateinit var textMessage: TextView
    /**
     * Adapter position of the row whose context menu was opened last. Rows 0 and 1 are headers, so
     * the record index is position-2. It is set by the menu listener and read by
     * onContextItemSelected and by the delete dialog.
     */
    var position = 0
    /**
     * These settings are read once in onCreateView. setday is the December day that ends each
     * yearly window, grade selects newest-first order, and starttime, endtime and isdate together
     * select a custom range.
     */
    private var setday = 0
    private var grade = false
    private var starttime = 0L
    private var endtime = 0L
    private var isdate =false
    /**
     * Records currently shown, in adapter order; a row position minus the two headers gives an
     * index into it.
     */
    var date_show:List<dateInfo> = ArrayList()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.day, container, false)
        mData= dateDBHelper.getInstance(inflater.context)
        val sp: SharedPreferences =inflater.context.getSharedPreferences("set", Context.MODE_PRIVATE)
        val edit: SharedPreferences.Editor =sp.edit()
        // Keys default to 0 or false, so with no stored settings the records sort oldest first and
        // each window ends on the last day of November (see list_show).
        setday=sp.getInt("setday",0)
        starttime=sp.getLong("starttime",0)
        endtime=sp.getLong("endtime",0)
        grade=sp.getBoolean("grade",false)
        isdate=sp.getBoolean("isdate",false)
        edit.commit()
        val header: View = View.inflate(inflater.context, R.layout.dateshow_header, null)
        val show_length = View.inflate(inflater.context,R.layout.date_length, null)
        textMessage = show_length.findViewById(R.id.date_length)
        // The summary row is added first and only once, so it always sits at position 0. The
        // column header follows at position 1 only when records exist, which keeps record rows
        // starting at position 2.
        if (root.findViewById<ListView>(R.id.day_list).headerViewsCount == 0) {
            root.findViewById<ListView>(R.id.day_list).addHeaderView(show_length)
        }
        // list_show writes into textMessage, so it has to run after textMessage is found above.
        date_show= list_show()
        // With no records, the list gets an empty adapter and shows only the summary row, which
        // carries the prompt text.
        if (date_show.size==0){
            root.findViewById<ListView>(R.id.day_list).adapter = dateAdapter(
                    root.context, list_show()
            )
            root.findViewById<ListView>(R.id.day_list).removeHeaderView(header)
        }else{
            if (root.findViewById<ListView>(R.id.day_list).headerViewsCount == 1) {
                root.findViewById<ListView>(R.id.day_list).addHeaderView(header)
            }
            root.findViewById<ListView>(R.id.day_list).adapter = dateAdapter(
                    root.context, date_show)
            // Touch coordinates carried across the events of one gesture; cankao is the year_set
            // value that the current adapter was built for.
            var mPosx = 0F
            var mPosy = 0F
            var mPosya = 0F
            var mCurPosya = 0F
            var mCurPosy = 0F
            var mCurPOsX = 0F
            var cankao = 0
            //左右滑动切换年份，列表顶部下拉回到最近一年
            root.findViewById<ListView>(R.id.day_list).setOnTouchListener(object : View.OnTouchListener{
                override fun onTouch(view: View, event: MotionEvent): Boolean {
                    when(event.action){
                        MotionEvent.ACTION_DOWN -> {
                            mPosx= event.getX()
                            mPosya= event.getY()
                            // The pull-down start is recorded only when the list is scrolled to
                            // the top; otherwise mPosy keeps its earlier value.
                            if(requireView().findViewById<ListView>(R.id.day_list).firstVisiblePosition==0){
                                mPosy= event.getY()
                            }
                        }
                        MotionEvent.ACTION_UP -> {
                            mCurPOsX = event.x
                            mCurPosya = event.y
                            // A swipe counts when horizontal travel exceeds 50 pixels and is
                            // greater than vertical travel. Rightward goes one year further back;
                            // leftward comes one year nearer but stops at 0.
                            if((mCurPOsX-mPosx)>50&&(mCurPOsX-mPosx)>Math.abs(mCurPosya-mPosya)){
                                println("右划")
                                year_set+=1
                            }else if((mCurPOsX-mPosx)<-50&&Math.abs(mCurPOsX-mPosx)>Math.abs(mCurPosya-mPosya)){
                                println("左划")
                                if (year_set>0){
                                    year_set-=1
                                }
                            }else{
                                if(requireView().findViewById<ListView>(R.id.day_list).firstVisiblePosition==0){
                                    mCurPosy=event.getY()
                                    // A pull-down needs more than 150 pixels of downward travel
                                    // that also beats horizontal travel, and it only resets when
                                    // an older year is shown.
                                    if(mPosy>0&&mCurPosy-mPosy>150&&(mCurPosy-mPosy)>Math.abs(mCurPOsX-mPosx)){
                                        if (year_set>0){
                                            println("头下拉")
                                            year_set=0
                                            root.findViewById<ListView>(R.id.day_list).adapter = dateAdapter(
                                                    inflater.context, list_show()
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Any change to year_set during this event rebuilds the list once. The column
                    // header is removed for an empty year and re-added when only the summary row
                    // remains, so record rows stay at position 2 and up.
                    if (year_set!=cankao){
                        cankao=year_set
                        date_show= list_show(year_set)
                        if (date_show.size==0){
                            root.findViewById<ListView>(R.id.day_list).removeHeaderView(header)
                        }else{
                            if (root.findViewById<ListView>(R.id.day_list).headerViewsCount == 1) {
                                root.findViewById<ListView>(R.id.day_list).addHeaderView(header)
                            }
                        }
                        root.findViewById<ListView>(R.id.day_list).adapter = dateAdapter(
                                root.context, date_show
                        )
                    }
                    // Returning false leaves scrolling, clicks and long presses to the ListView.
                    return false
                }
            })
        }
        // Row position p maps to date_show[p-2]; a toast shows the remark only when it is
        // non-empty.
        root.findViewById<ListView>(R.id.day_list).onItemClickListener =
                AdapterView.OnItemClickListener { parent, view, position, id ->
                    if (position>1){
                        if(date_show[position-2].remark.length>0){
                            Toast.makeText(inflater.context, "备注信息是：" + date_show[position - 2].remark, Toast.LENGTH_LONG).show()
                        }
                    }
                }
        root.findViewById<ListView>(R.id.day_list).setOnCreateContextMenuListener(object :View.OnCreateContextMenuListener{
            override fun onCreateContextMenu(
                    menu: ContextMenu,
                    v: View?,
                    menuInfo: ContextMenu.ContextMenuInfo?
            ) {
                // For a long press on a row, the menu info gives its adapter position, which is
                // stored for onContextItemSelected. The edit and delete items appear only for
                // record rows.
                if (menuInfo is AdapterView.AdapterContextMenuInfo) {
                    position = menuInfo.position
                }
                if(position>1){
                    menu.add(1, 0, 0, "修改")
                    menu.add(1, 1, 0, "删除")
                }

            }
        })
       return root
    }
    override fun onContextItemSelected(item: MenuItem): Boolean {
        // Context item selection is offered to each fragment in the activity, so only the fragment
        // whose user-visible hint is true acts on it.
        if (userVisibleHint) {
            when (item.itemId) {
                0 -> {
                    //点击第一项信息
                    val dayin = Intent(context, dayin::class.java)
                    // Edit opens dayin with update set and the record's rowid, then finishes the
                    // host activity.
                    dayin.putExtra("update", true)//跳转到新的Activity中时携带的数据
                    dayin.putExtra("rowid", date_show[position-2].rowid)
                    dayin.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    startActivity(dayin)
                    activity!!.finish()
                }
                1 -> {
                    //点击第二项信息
                    val builder = AlertDialog.Builder(requireContext())
                    val dialog: AlertDialog
                    // position-1 is the 1-based number of the record shown to the user.
                    builder.setMessage("确认要删除第" + (position - 1) + "条数据？？")
                            .setPositiveButton("确认",
                                    DialogInterface.OnClickListener { di, i ->
                                        println(date_show)
                                        // position is read when the button is pressed, so it still
                                        // names the row the menu was opened on. After deleting by
                                        // the quoted rowid, the current year window is reloaded
                                        // and the adapter is replaced.
                                        val rowid=date_show[position-2].rowid
                                        println(rowid)
                                        mData.delete("rowid='" + rowid + "'")
                                        date_show= list_show(year_set)
                                        requireView().findViewById<ListView>(R.id.day_list).adapter = dateAdapter(
                                                context!!, date_show
                                        )
                                    })
                            .setNeutralButton("取消", null)
                    dialog = builder.create()
                    dialog.show()
                    // The dialog's buttons exist only after show(), so their text size is set
                    // here.
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(18f)
                    dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextSize(18f)
                }
            }
        }
        // Returning false lets the menu event continue to other handlers.
        return false
    }
    /**
     * Number of years back from the window that holds the latest record; 0 is that newest window,
     * and list_show receives it as setyear.
     */
    var year_set=0
    /**
     * Loads every record, keeps those whose start time falls inside the chosen window, orders them
     * by start time, writes the summary into textMessage and returns them. With no records at all,
     * it returns an empty list and shows the prompt.
     */
    fun list_show(setyear:Int=0,start_date:Date=Date(0),end_date:Date=Date(0)): List<dateInfo> {
        val daylist= ArrayList<dateInfo>()
        val allworkinf=mData.queryAll()
        var outdays: String
        if (allworkinf.size>0){
            // allworkday holds each record's startdate at the same index as that record in
            // allworkinf.
            var allworkday: List<Long> = ArrayList()
            for (k in 0 until allworkinf.size) {
                allworkday = allworkday + allworkinf[k].startdate
            }

            // When grade is true, the list is sorted newest first; records with equal start times
            // are grouped later in their stored order.
            val sortworkday=if(grade){
                allworkday.sortedDescending()
            }else{
                allworkday.sorted()
            }
            val calendar: Calendar = Calendar.getInstance()
            val  max_day=allworkday.max()
            calendar.timeInMillis=max_day
            // setyear counts whole years back from the window of the latest record; 0 means the
            // window that holds it, which ends a year later when it lies after setday in December.
            calendar.add(Calendar.YEAR,-setyear)
            // Example with setday 20: a latest record on 25 December of year Y gives Y+1, and the
            // window runs from 21 December of Y to 20 December of Y+1. A latest record on 10
            // December keeps year Y.
            if (calendar.get(Calendar.MONTH)==Calendar.DECEMBER&&calendar.get(Calendar.DAY_OF_MONTH)>setday) calendar.add(Calendar.YEAR,1)
            val start_date_cal=Calendar.getInstance()
            val end_date_cal=Calendar.getInstance()
            // Both bounds start from the current moment, with times set to the first and last
            // millisecond of the day. Only the date parts are replaced below, so each window
            // covers whole days at both ends.
            start_date_cal.set(Calendar.HOUR_OF_DAY, 0)
            start_date_cal.set(Calendar.MINUTE, 0)
            start_date_cal.set(Calendar.SECOND, 0)
            start_date_cal.set(Calendar.MILLISECOND, 0)
            end_date_cal.set(Calendar.HOUR_OF_DAY, 23)
            end_date_cal.set(Calendar.MINUTE, 59)
            end_date_cal.set(Calendar.SECOND, 59)
            end_date_cal.set(Calendar.MILLISECOND, 999)
            println(starttime)
            if(starttime>0&&endtime>0&&isdate){
                println("day")
                // A custom range covers whole days from starttime to endtime. The stored keys are
                // cleared, so the next creation of this view falls back to yearly windows. The
                // fields keep their values, though, so later calls in the same view still use this
                // range.
                start_date_cal.timeInMillis=starttime
                end_date_cal.timeInMillis=endtime
                start_date_cal.set(Calendar.HOUR_OF_DAY, 0)
                start_date_cal.set(Calendar.MINUTE, 0)
                start_date_cal.set(Calendar.SECOND, 0)
                start_date_cal.set(Calendar.MILLISECOND, 0)
                end_date_cal.set(Calendar.HOUR_OF_DAY, 23)
                end_date_cal.set(Calendar.MINUTE, 59)
                end_date_cal.set(Calendar.SECOND, 59)
                end_date_cal.set(Calendar.MILLISECOND, 999)
                val edit=requireContext().getSharedPreferences("set", Context.MODE_PRIVATE).edit()
                edit.putLong("starttime",0)
                edit.putLong("endtime",0)
                edit.putBoolean("isdate",false)
                edit.commit()
                outdays="从"+SimpleDateFormat("yyyy-MM-dd").format(starttime)+"到"+SimpleDateFormat("yyyy-MM-dd").format(endtime)+"共在外：\n"
            }else{
                // Calendar is lenient, so with setday 0 the end becomes the last day of November
                // and the start becomes 1 December of the previous year.
                start_date_cal.set(calendar.get(Calendar.YEAR) - 1, Calendar.DECEMBER,setday+1)
                end_date_cal.set(calendar.get(Calendar.YEAR), Calendar.DECEMBER,setday)
                outdays=""+end_date_cal.get(Calendar.YEAR)+"年共在外：\n"
            }

            println("开始日期：${start_date_cal.get(Calendar.YEAR)}年${(start_date_cal.get(Calendar.MONTH)+1)}月${start_date_cal.get(Calendar.DAY_OF_MONTH)}日")
            println("结束日期：${end_date_cal.get(Calendar.YEAR)}年${(end_date_cal.get(Calendar.MONTH)+1)}月${end_date_cal.get(Calendar.DAY_OF_MONTH)}日")
            // Iterates the sorted start times, once for each date, but looks records up by position
            // in the unsorted list, because allworkinf and allworkday share the same order.
            for(i in sortworkday.distinct()){
                // Both bounds are inclusive; start times outside the window are skipped.
                if (start_date_cal.timeInMillis>i||end_date_cal.timeInMillis<i){
                    continue
                }
                // Each distinct start time adds every record that shares it, in stored order, so
                // equal times never produce repeated rows.
                if(allworkday.count{it ==i}==1){
                    daylist.add(allworkinf[allworkday.indexOf(i)])
                }else if(allworkday.count{it ==i}==2){
                    daylist.add(allworkinf[allworkday.indexOf(i)])
                    daylist.add(allworkinf[allworkday.lastIndexOf(i)])
                }else if(allworkday.count{it==i}>2){
                    // lending turns an index inside the remaining sublist into an index in
                    // allworkday. Example: allworkday [5,7,5,5] and i=5 gives 0, then 0+1+1=2,
                    // then 2+1+0=3, so records 0, 2 and 3 are added.
                    //剩余待查找的日期，用于取出同一日期的多条记录
                    var restworkday: List<Long> = allworkday
                    var lending=0
                    for(j in 1..allworkday.count{it ==i}){
                        lending+=restworkday.indexOf(i)
                        if(lending>=0){
                            daylist.add(allworkinf[lending])
                        }
                        lending+=1
                        restworkday=allworkday.subList(lending,allworkday.size)
                    }
                }
            }
            // The summary adds up each listed record's day field as a Long.
            var daynumber=0L
            for (j in daylist){
                daynumber+=j.day
            }
            outdays+="${daylist.size}次共${daynumber}天！"

        }else{
            outdays="请按➕开始记录数据！！"
        }
        // The text is set on every call, including the empty case, which is why textMessage must
        // already be assigned.
        textMessage.text=outdays
        return daylist
    }
}
