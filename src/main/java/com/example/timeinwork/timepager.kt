/*
 * Lists stored work-time records for one pay period, or for a stored date range, in a ListView
 * that has two header rows above the records. onCreateView reads the settings, picks the view mode
 * and wires the touch, click and context-menu handlers. Horizontal swipes step the period offset,
 * and a pull-down at the top returns to the latest period. list_show does the filtering and also
 * writes the count and total text into textMessage, so textMessage must be bound before its first
 * call. hear_show always holds the records on screen, so list row i maps to hear_show[i - 2].
 */
package com.example.timeinwork

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.example.timeinwork.adapter.UserDBHelper
import com.example.timeinwork.adapter.UserInfo
import com.example.timeinwork.adapter.listAdapter
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import kotlin.math.abs

class timepager : Fragment() {
    /**
     * Singleton database helper. It is set at the start of onCreateView, before any list_show call
     * reads it.
     */
    private lateinit var mHelper: UserDBHelper
    /**
     * The cut-off day of the month from settings: a monthly period ends on this day and the next
     * one starts the day after. 0 gives whole calendar months.
     */
    private var setday: Int = 0
    private var isdate: Boolean = false
    /**
     * When true, records are listed newest date first; otherwise oldest first.
     */
    private var grade: Boolean = false
    private var ratio: Boolean = false
    private var starttime: Long = 0L
    private var endtime: Long= 0L
    /**
     * 0 selects monthly periods, any other value selects yearly periods. It defaults to 1 when the
     * key is unset.
     */
    private var yearSet: Int = 0
    private lateinit var  textMessage :TextView
    /**
     * How many periods (months or years, as yearSet decides) back from the period of the latest
     * record is shown. It never goes below 0.
     */
    private var month_set: Int = 0
    var hear_show:List<UserInfo> = ArrayList()
    /**
     * Adapter position of the row the last context menu was opened on, headers included, so a
     * value of 2 is the first record.
     */
    var position = 0

     @SuppressLint("ClickableViewAccessibility")
     override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = inflater.inflate(R.layout.time, container, false).apply {
         mHelper = UserDBHelper.getInstance(context)
         val sp = context.getSharedPreferences("set", Context.MODE_PRIVATE)
         val editor = sp.edit()
         setday = sp.getInt("setday", 0)
         yearSet = sp.getInt("yearSet", 1)
         starttime = sp.getLong("starttime", 0L)
         endtime = sp.getLong("endtime", 0L)
         isdate = sp.getBoolean("isdate", false)
         grade = sp.getBoolean("grade", false)
         ratio = sp.getBoolean("ratio", false)

         @SuppressLint("InflateParams") val header =
             View.inflate(context, R.layout.timeshow_header, null)
         @SuppressLint("InflateParams") val length_header =
             View.inflate(context, R.layout.time_length, null)

         // textMessage lives in the first header, which shows the text that list_show builds.
         textMessage = (length_header.findViewById<TextView>(R.id.time_length))
         // The length header goes in first, so the period header added later takes position 1 and
         // records start at position 2.
         if (findViewById<ListView>(R.id.time_list).headerViewsCount == 0) {
             findViewById<ListView>(R.id.time_list).addHeaderView(length_header)
         } 
         var posYa = 0.0f
         var posY = 0.0f
         var curPosY = 0.0f
         var curPosX = 0.0f
         var curPosYa = 0.0f
         var posX = 0.0f
         // A stored range is used only when both bounds are set and isdate is false.
         if (starttime > 0 && endtime > 0 && !isdate) {
             // The result is kept in hear_show and follows both headers, as in the period view,
             // so the row handlers below read it at i - 2.
             hear_show = list_show(start_date = Date(starttime), end_date = Date(endtime))
             findViewById<ListView>(R.id.time_list).addHeaderView(header)
             findViewById<ListView>(R.id.time_list).adapter =
             listAdapter(context, hear_show)
             // The range is shown only once: clearing both bounds makes the next creation fall
             // back to the period view. commit writes synchronously.
             editor.putLong("starttime", 0)
             editor.putLong("endtime", 0)
             editor.commit()
         }else{

             // Both branches start at offset 0. The positional argument fills setmonth and leaves
             // setyear at -1, which means monthly mode. Passing setyear instead selects yearly
             // mode.
             if (yearSet == 0) {
                 month_set = 0
                 hear_show = list_show(month_set)
             }
             else {
                 month_set = 0
                 hear_show = list_show(setyear = month_set)
             }
             if (hear_show.size > 0) {
                 header.findViewById<LinearLayout>(R.id.il).visibility = View.VISIBLE
                 // The period header is added only when the length header is the sole header, so
                 // it is never added twice.
                 if (findViewById<ListView>(R.id.time_list).headerViewsCount == 1) findViewById<ListView>(R.id.time_list).addHeaderView(
                     header
                 )
                 findViewById<ListView>(R.id.time_list).adapter =
                     listAdapter(context, hear_show)
                 // The offset that was last loaded. The list is rebuilt only when month_set moves
                 // away from it.
                 var cankao = 0
                 // 左右滑动切换月份/年份，列表顶部下拉回到最新
                 findViewById<ListView>(R.id.time_list).setOnTouchListener(object :
                     View.OnTouchListener {
                     override fun onTouch(view: View?, event: MotionEvent): Boolean {

                         when (event.action) {
                             MotionEvent.ACTION_DOWN -> {
                                 posX = event.x
                                 posYa = event.y
                                 // The pull-down start point is recorded only when the gesture
                                 // begins with the list scrolled to its top.
                                 if (requireView().findViewById<ListView>(R.id.time_list).firstVisiblePosition == 0)
                                     posY = event.y
                             }
                             MotionEvent.ACTION_UP -> {
                                 curPosX = event.x
                                 curPosYa = event.y
                                 // A right swipe needs more than 50 px of horizontal travel and
                                 // must be more horizontal than vertical. It moves one period
                                 // further back.
                                 if (curPosX - posX > 50 && curPosX - posX > abs(
                                         curPosYa - posYa
                                     )
                                 ) {
                                     println("右划")
                                     month_set++
                                 } else if (curPosX - posX < -50 && abs(curPosX - posX) > abs(
                                         curPosYa - posYa
                                     )
                                 ) {
                                     println("左划")
                                     // A left swipe moves one period toward the latest, stopping
                                     // at 0.
                                     if (month_set > 0) month_set--
                                 } else if (requireView().findViewById<ListView>(R.id.time_list).firstVisiblePosition == 0) {
                                     curPosY = event.y

                                     // A pull-down needs more than 150 px downward, more vertical
                                     // than horizontal travel, and an offset above 0. It jumps
                                     // straight back to the latest period.
                                     if (posY > 0 && curPosY - posY > 150 && curPosY - posY > abs(
                                             curPosX - posX
                                         ) && month_set > 0
                                     ) {
                                         println("头下拉")
                                         month_set = 0
                                         if (yearSet == 0) hear_show = list_show(setmonth = month_set)
                                         else hear_show = list_show(setyear = month_set)
                                         findViewById<ListView>(R.id.time_list).adapter =
                                             listAdapter(context, hear_show)
                                     }
                                 }
                             }
                         }
                         // Rebuilds the list whenever a gesture changed the offset. The period
                         // header's details are hidden when the new period has no records.
                         if (month_set != cankao) {
                             cankao = month_set
                             if (yearSet == 0) hear_show =
                                 list_show(setmonth = month_set)
                             else hear_show =
                                 list_show(setyear = month_set)
                             if (hear_show.size == 0)
                                 header.findViewById<LinearLayout>(R.id.il).visibility =
                                     View.GONE
                             else
                                 header.findViewById<LinearLayout>(R.id.il).visibility =
                                     View.VISIBLE
                             findViewById<ListView>(R.id.time_list).adapter =
                                 listAdapter(context, hear_show)
                         }


                         // Returning false leaves the event to the ListView, so scrolling and item
                         // clicks still work.
                         return false
                     }
                 })
             } else {

                 // list_show() runs with its defaults, monthly mode at offset 0, and still
                 // refreshes the header text. No swipe handler is attached in this branch.
                 findViewById<ListView>(R.id.time_list).adapter =
                     listAdapter(context, list_show())
                 header.findViewById<LinearLayout>(R.id.il).visibility = View.GONE
             }
         }

         // Positions 0 and 1 are the headers, so only i > 1 maps to a record. A toast appears only
         // when that record's remark is not empty.
         findViewById<ListView>(R.id.time_list).onItemClickListener =
             AdapterView.OnItemClickListener { _, _, i, _ ->
                    if (i > 1 && hear_show[i - 2].remark.isNotEmpty()) Toast.makeText(
                         context,
                         "备注信息是：" + hear_show[i - 2].remark,
                         Toast.LENGTH_LONG
                    ).show()

             }
         findViewById<ListView>(R.id.time_list).setOnCreateContextMenuListener(object :
             View.OnCreateContextMenuListener {
             override fun onCreateContextMenu(
                 menu: ContextMenu,
                 v: View?,
                 menuInfo: ContextMenu.ContextMenuInfo?
             ) {
                 // If menuInfo is not adapter info, position keeps the value from the previous
                 // menu.
                 if (menuInfo is AdapterView.AdapterContextMenuInfo) {
                     position = menuInfo.position
                 }
                 // Edit (id 0) and delete (id 1) are offered only for record rows, not for the two
                 // headers.
                 if (position > 1) {
                     menu.add(0, 0, 0, "修改")
                     menu.add(0, 1, 0, "删除")
                 }
             }
         })
     }



    /**
     * Selections are acted on only while userVisibleHint is true. The method always returns false.
     */
    override fun onContextItemSelected(menuItem: MenuItem): Boolean {
         if (userVisibleHint) {
         when (menuItem.itemId) {
             0 -> {
                 // Opens the editor in update mode for the selected record's rowid, then finishes
                 // the hosting activity.
                 val intent = Intent(context, timein::class.java)
                 intent.putExtra("update", true)
                 intent.putExtra("rowid", hear_show[position - 2].rowid)
                 startActivity(intent)
                 activity!!.finish()
            }
            1 -> {
                val builder = AlertDialog.Builder(context)
                    // position - 1 turns the adapter position into a 1-based record number:
                    // position 2 shows as record 1.
                    builder.setMessage("确认要删除第${position-1}条数据？？")
                        .setPositiveButton("确认") { _, _ ->
                            mHelper.delete("rowid='" + hear_show[position - 2].rowid + "'")
                            // After the delete, the same offset is reloaded in the current mode.
                            // This refreshes both the list and the count text.
                            if (yearSet == 0) {
                                hear_show = list_show(setmonth = month_set)
                                requireView().findViewById<ListView>(R.id.time_list).adapter =
                                    listAdapter(context!!, hear_show)
                            } else {
                                hear_show = list_show(setyear = month_set)
                                requireView().findViewById<ListView>(R.id.time_list).adapter =
                                    listAdapter(context!!, hear_show)
                            }
                        }.setNeutralButton("取消", null)
                    val mDialog = builder.create()
                    mDialog.show()
                    // AlertDialog creates its buttons only in show(), so they are resized after
                    // it.
                    mDialog.getButton(DialogInterface.BUTTON_POSITIVE).textSize = 18f
                    mDialog.getButton(DialogInterface.BUTTON_NEUTRAL).textSize = 18f
                }

            }
            }
        return false
    }



    /**
     * Returns the records inside one window and sets textMessage to the window title plus a count
     * and total. Non-epoch start_date and end_date take precedence. Otherwise setyear < 0 selects
     * the monthly period setmonth months back from the latest record, and setyear >= 0 selects the
     * yearly period setyear years back.
     */
    fun list_show(setmonth:Int = 0,
                          setyear:Int = -1,
                          start_date:Date = Date(0L),
                          end_date:Date = Date(0L)): List<UserInfo>{
        var hear_show1:List<UserInfo>  = ArrayList()
        val hear_show0 = mHelper.queryAll()
        var total_time = 0L
        var no = ""
        var head = ""

        if (hear_show0.size > 0) {
            val sdf = SimpleDateFormat("yyyy-MM-dd")
            var date:List<Long> = ArrayList()
            var tmp:Array<Long>

            // date runs parallel to hear_show0, so an index found in date picks the matching
            // record.
            for (element in hear_show0) {
                date += element.date            //收集每条记录的日期
            }


            val d:List<Long> = if (grade)
                    date.sortedDescending()
                else
                    date.sorted()

            tmp = d.toTypedArray()


            val calendar = Calendar.getInstance()
            // The list is known to be non-empty here, so max() has a value.
            calendar.timeInMillis = date.max()     //获取list最大值
            calendar.add(Calendar.MONTH, -setmonth)           //获取偏移月份时间
            val c1 = Calendar.getInstance()
            val c2 = Calendar.getInstance()
            // The set(year, month, day) calls below keep these time fields, so every window starts
            // at 00:00:00.000 and ends at 23:59:59.999.
            c1[Calendar.HOUR_OF_DAY] = 0           //当天开始时间
            c1[Calendar.MINUTE] = 0
            c1[Calendar.SECOND] = 0
            c1[Calendar.MILLISECOND] = 0
            c2[Calendar.HOUR_OF_DAY] = 23           //当天结束时间
            c2[Calendar.MINUTE] = 59
            c2[Calendar.SECOND] = 59
            c2[Calendar.MILLISECOND] = 999

            // Epoch 0, the default for both dates, means no range was given.
            if (start_date != Date(0) && end_date != Date(0)) {
                c1.time = start_date
                c1[Calendar.HOUR_OF_DAY] = 0               //起始日期开始时间
                c1[Calendar.MINUTE] = 0
                c1[Calendar.SECOND] = 0
                c1[Calendar.MILLISECOND] = 0
                c2.time = end_date
                c2[Calendar.HOUR_OF_DAY] = 23               //结束日期结束时间
                c2[Calendar.MINUTE] = 59
                c2[Calendar.SECOND] = 59
                c2[Calendar.MILLISECOND] = 999
                head = "在" + sdf.format(start_date) + "至" + sdf.format(end_date) + "：\n"
            } else {
                if (setyear < 0) {
                    // With setday 25 and a latest record on 10 March, the start falls to 1 March
                    // and then to 28 February. Since 28 >= 25, the start moves to 26 February. On
                    // 28 March the start is 26 March instead.
                    if (calendar[Calendar.DAY_OF_MONTH] > setday) {
                        c1[calendar[Calendar.YEAR], calendar[Calendar.MONTH]] = setday + 1
                    } else {
                        c1[calendar[Calendar.YEAR], calendar[Calendar.MONTH]] = 1
                        c1.add(Calendar.DAY_OF_MONTH, -1)
                        if (c1[Calendar.DAY_OF_MONTH] < setday) c1.add(
                            Calendar.DAY_OF_MONTH,
                            1
                        ) else c1[calendar[Calendar.YEAR], calendar[Calendar.MONTH] - 1] =
                            setday + 1
                    } //获取偏移月份开始时间
                    //获取偏移月份结束时间
                    if (calendar[Calendar.DAY_OF_MONTH] <= setday) {
                        c2[calendar[Calendar.YEAR], calendar[Calendar.MONTH] + 1] = 1
                        c2.add(Calendar.DAY_OF_MONTH, -1)
                        if (c2[Calendar.DAY_OF_MONTH] >= setday) c2[calendar[Calendar.YEAR], calendar[Calendar.MONTH]] =
                            setday
                    } else {
                        c2[calendar[Calendar.YEAR], calendar[Calendar.MONTH] + 2] = 1
                        c2.add(Calendar.DAY_OF_MONTH, -1)
                        if (c2[Calendar.DAY_OF_MONTH] >= setday) c2[calendar[Calendar.YEAR], calendar[Calendar.MONTH] + 1] =
                            setday
                    }
                    // The title names the month the period ends in, e.g. 3月 for 26 February to 25
                    // March.
                    head = c2[Calendar.YEAR].toString() + "年" + (c2[Calendar.MONTH] + 1) + "月" + "：\n"
                } else {
                    // Yearly mode runs from 26 December of the previous year to 25 December, for
                    // setday 25. setyear counts years back from the period of the latest record, so
                    // a record after setday in December belongs to the next year.
                    if (calendar[Calendar.MONTH] == Calendar.DECEMBER && calendar[Calendar.DAY_OF_MONTH] > setday) calendar.add(Calendar.YEAR, 1)
                    c1[calendar[Calendar.YEAR] - setyear - 1, Calendar.DECEMBER] = setday + 1
                    c2[calendar[Calendar.YEAR] - setyear, Calendar.DECEMBER] = setday
                    head = c2[Calendar.YEAR].toString() + "年" + "：\n"
                }
            }
            // distinct keeps tmp's sorted order, so each date is handled once in display order.
            for (key in tmp.distinct()) {
                val a = c1.timeInMillis
                val b = c2.timeInMillis
                // Records are picked in the order of tmp, once for each date, so grade decides
                // whether the list runs newest first or oldest first.
                if (key in a..b) {
                    when {
                        // One or two records with this date are found by first and last index,
                        // which keeps their database order.
                        tmp.count { it == key } == 1 -> {
                            val h = date.indexOf(key)
                            hear_show1 = hear_show1 + hear_show0[h]
                        }
                        tmp.count { it == key } == 2 -> {
                            val h1 = date.indexOf(key)
                            val h2 = date.lastIndexOf(key)
                            hear_show1 = hear_show1 + hear_show0[h1] + hear_show0[h2]
                        }
                        // For more than two records, each search starts just after the previous
                        // hit. h is kept absolute by adding the sublist index to the running
                        // offset.
                        tmp.count { it == key } > 2 -> {
                            // 同一日期多条记录：依次在剩余部分中查找
                            var f = date
                            var h = 0
                            for (o in 1..tmp.count { it == key }) {
                                h += f.indexOf(key)
                                if (h >= 0) {
                                    hear_show1 = hear_show1 + hear_show0[h]
                                }
                                h++
                                f = date.subList(h, date.size)
                            }

                        }
                    }
                }
            }
            // The formatting reads time as minutes: three records totalling 150 give "3次共2小时30分！".
            for (hu in hear_show1) {
                total_time += hu.time

            }
            no = hear_show1.size.toString() + "次共" + total_time/60 + "小时" + total_time%60 + "分！"

        } else no = "请按➕开始记录数据！！"
        // head stays empty when there are no records, so only the prompt is shown.
        textMessage.text = head + no
        return hear_show1
    }

}
