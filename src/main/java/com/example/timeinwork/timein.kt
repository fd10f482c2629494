/*
 * Lets the user enter or edit one work-time record, save it through UserDBHelper and return to
 * MainActivity. Start and end times are read from the "timeval" preferences under "starttime" and
 * "endtime", and a save clears every key in that store. A checkbox or the stored record decides
 * whether a single time or an interval is saved. When the launching intent carries extras, its
 * "rowid" picks the record to load and update; with no extras a new row is inserted. The helper's
 * result goes back to MainActivity as the "sql_time" extra.
 */
package com.example.timeinwork

import android.content.Context
import android.content.Intent
import android.icu.text.SimpleDateFormat
import android.os.Bundle
import android.text.InputType
import android.text.format.DateUtils
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.example.timeinwork.adapter.MyAdapter
import com.example.timeinwork.adapter.UserDBHelper
import com.example.timeinwork.adapter.UserInfo
import kotlinx.android.synthetic.main.activity_timein.*
import org.jetbrains.anko.selector
import java.util.ArrayList
import java.util.Calendar

class timein : AppCompatActivity() {
    /**
     * Set in onCreate before any query, update or insert runs; lateinit fails if it is read
     * earlier.
     */
    private lateinit var mHelper: UserDBHelper
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_timein)

        // Read once here; unchecking time_check resets the picker to this moment's hour and
        // minute, not to the time of the toggle.
        var cal: Calendar = Calendar.getInstance()

        val aList: ArrayList<String> = ArrayList()
        aList.add("开始时间")
        aList.add("结束时间")
        val fragments: Array<Fragment> = arrayOf(
            start_time(),
            end_time()
        )
        // The pager shows the fragments in array order, so they must match the tab labels in aList
        // by index.
        val fragmentList = arrayListOf(*fragments)
        val myAdapter = MyAdapter(supportFragmentManager, aList)
        myAdapter.setFragments(fragmentList)
        time_Set.adapter = myAdapter
        tab_lay.setupWithViewPager(time_Set)
        // Holds the helper's update or insert result until time_done sends it as "sql_time".
        var sql_m: Int = 0
        // Both timestamps saved below come from this store; a missing key reads as 0.
        val Sv = baseContext.getSharedPreferences("timeval", Context.MODE_PRIVATE)
        val edt = Sv.edit()
        mHelper = UserDBHelper.getInstance(this)

        val intent = Intent(this, MainActivity::class.java)

        long_show.visibility = View.GONE

        val SP_set = baseContext.getSharedPreferences("set", Context.MODE_PRIVATE)
        // time_ratio is shown only when the "set" preferences have "ratio" set to true, and it is
        // hidden by default.
        if (SP_set.getBoolean("ratio", false)) {
            time_ratio.visibility = View.VISIBLE
        } else {
            time_ratio.visibility = View.GONE
        }


        // TYPE_NULL keeps the soft keyboard from opening for time_long.
        val editText: EditText? = findViewById(R.id.time_long)
        if (editText != null) {
            editText.inputType = InputType.TYPE_NULL
        }


        var sqlList: UserInfo = UserInfo()
        val main_send = this.getIntent().extras
        // Any extras at all switch to edit mode, so a caller that passes extras must include
        // "rowid".
        if (main_send != null) {
            //  读取数据
            time_title.text = "修改工作时间"
            // Expects the query to return at least one row; only the first one is used.
            sqlList = mHelper.query("rowid='${main_send.getLong("rowid")}'")[0]
            // sql_date and sql_timelong are written only in edit mode and are erased by the clear
            // after a save.
            edt.putLong("sql_date", sqlList.date).commit()
            // An empty timeinterval marks a single-time record, so the tabs are hidden. In both
            // cases time_check is hidden, because the record's stored form fixes the saved shape.
            if (sqlList.timeinterval.length == 0) {
                time_check.visibility = View.GONE
                tab_lay.visibility = View.INVISIBLE
            } else {
                time_check.visibility = View.GONE
                tab_lay.visibility = View.VISIBLE
                edt.putLong("sql_timelong", sqlList.time).commit()
            }
            findViewById<EditText>(R.id.Subject_t).setText(sqlList.subjects)
            findViewById<EditText>(R.id.Remarks_t).setText(sqlList.remark)
            findViewById<EditText>(R.id.time_num).setText(sqlList.position1.toString())

        }
        // Checked means a single time: the tabs are hidden and the pager returns to the first
        // page, so only the start time is set.
        time_check.setOnCheckedChangeListener { buttonView, isChecked ->
            if (time_check.isChecked) {
                tab_lay.visibility = View.INVISIBLE
                time_Set.currentItem = 0
                time_picker.setCurrentHour(0)
                time_picker.setCurrentMinute(0)
            } else {
                tab_lay.visibility = View.VISIBLE
                time_picker.setCurrentHour(cal.time.hours)
                time_picker.setCurrentMinute(cal.time.minutes)
            }
        }
        // The saved shape follows the loaded record in edit mode and time_check for a new record.
        // A single time stores minutes of the day, and an interval stores its length in minutes.
        time_done.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                var sqlListTime: UserInfo = UserInfo()
                if (main_send != null) {
                    if (sqlList.timeinterval.length == 0) {
                        //  表格数据
                        val sql_start = Sv.getLong("starttime", 0)
                        val sql_Sb = findViewById<EditText>(R.id.Subject_t).text.toString()
                        // Minutes since midnight of the start time; for example, 09:30 gives
                        // 9*60+30 = 570.
                        val sql_Minutes =
                            SimpleDateFormat("HH").format(Sv.getLong("starttime", 0)).toLong() * 60 +
                                    SimpleDateFormat("mm").format(Sv.getLong("starttime", 0))
                                        .toLong()
                        val sql_Re = findViewById<EditText>(R.id.Remarks_t).text.toString()
                        // An empty or non-numeric field, e.g. right after choosing 自定义 clears it,
                        // saves the first choice, 1.
                        val sql_ra = findViewById<EditText>(R.id.time_num).text.toString().toFloatOrNull() ?: 1f
                        sqlListTime = UserInfo(
                            date = sql_start,
                            subjects = sql_Sb,
                            timeinterval = "",
                            time = sql_Minutes,
                            remark = sql_Re,
                            position1 = sql_ra
                        )
                    } else {
                        //  表格数据
                        val sql_start = Sv.getLong("starttime", 0)
                        // Example: a start of 08:15 and an end of 12:00 give "08:15-12:00".
                        val sql_interval = SimpleDateFormat("HH:mm").format(Sv.getLong("starttime", 0)) +
                                "-" + SimpleDateFormat("HH:mm").format(Sv.getLong("endtime", 0))
                        val sql_Sb = findViewById<EditText>(R.id.Subject_t).text.toString()
                        // Integer division truncates toward zero, so 225.9 minutes is stored as
                        // 225.
                        val sql_Minutes = ((Sv.getLong("endtime", 0)-Sv.getLong("starttime", 0))/DateUtils.MINUTE_IN_MILLIS)
                        val sql_Re = findViewById<EditText>(R.id.Remarks_t).text.toString()
                        val sql_ra = findViewById<EditText>(R.id.time_num).text.toString().toFloatOrNull() ?: 1f
                        sqlListTime = UserInfo(
                            date = sql_start,
                            subjects = sql_Sb,
                            timeinterval = sql_interval,
                            time = sql_Minutes,
                            remark = sql_Re,
                            position1 = sql_ra
                        )
                    }
                    // Writes the new values over the loaded row, matched by its rowid, and flags
                    // the update for MainActivity.
                    sql_m = mHelper.update(sqlListTime, "rowid='${sqlList.rowid}'")
                    intent.putExtra("updata_time", true)
                } else {
                    // A new record has no stored shape, so the checkbox decides which shape is
                    // saved.
                    if (time_check.isChecked) {
                        //  表格数据
                        val sql_start = Sv.getLong("starttime", 0)
                        val sql_Sb = findViewById<EditText>(R.id.Subject_t).text.toString()
                        val sql_Minutes =
                            SimpleDateFormat("HH").format(Sv.getLong("starttime", 0)).toLong() * 60 +
                                    SimpleDateFormat("mm").format(Sv.getLong("starttime", 0))
                                        .toLong()
                        val sql_Re = findViewById<EditText>(R.id.Remarks_t).text.toString()
                        val sql_ra = findViewById<EditText>(R.id.time_num).text.toString().toFloatOrNull() ?: 1f
                        sqlListTime = UserInfo(
                            date = sql_start,
                            subjects = sql_Sb,
                            timeinterval = "",
                            time = sql_Minutes,
                            remark = sql_Re,
                            position1 = sql_ra
                        )
                    } else {
                        //  表格数据
                        val sql_start = Sv.getLong("starttime", 0)
                        val sql_interval = SimpleDateFormat("HH:mm").format(Sv.getLong("starttime", 0)) +
                                "-" + SimpleDateFormat("HH:mm").format(Sv.getLong("endtime", 0))
                        val sql_Sb = findViewById<EditText>(R.id.Subject_t).text.toString()
                        val sql_Minutes = ((Sv.getLong("endtime", 0) - Sv.getLong("starttime", 0)) / DateUtils.MINUTE_IN_MILLIS)
                        val sql_Re = findViewById<EditText>(R.id.Remarks_t).text.toString()
                        val sql_ra = findViewById<EditText>(R.id.time_num).text.toString().toFloatOrNull() ?: 1f
                        sqlListTime = UserInfo(
                            date = sql_start,
                            subjects = sql_Sb,
                            timeinterval = sql_interval,
                            time = sql_Minutes,
                            remark = sql_Re,
                            position1 = sql_ra
                        )
                    }
                    // The insert result is narrowed to Int so it fits in sql_m.
                    sql_m = mHelper.insert(sqlListTime).toInt()
                }

                // Clearing here keeps the next entry from reusing this record's start, end and
                // date values.
                edt.clear().commit()
                intent.putExtra("sql_time", sql_m)// 发送时间
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                startActivity(intent)
                finish()
            }


        })

        // Reuses the shared intent. Going back adds no save extras, because time_done finishes the
        // activity after adding them.
        time_back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startActivity(intent)
                finish()
            }

        })
        val coefficients = listOf<String>("1", "1.3", "1.5", "自定义")
        // A new record starts at the first choice; an edited one keeps its stored coefficient.
        if (main_send == null) time_num.setText(coefficients.get(0))
        // Choices 0 to 2 fill in a fixed value. The last choice empties the field and opens it for
        // typing.
        time_num.setOnClickListener {
            selector("时间系数：", coefficients) { _, i ->
                if (i == 3) {
                    findViewById<EditText>(R.id.time_num).setText("")
                    findViewById<EditText>(R.id.time_num).isFocusableInTouchMode = true

                    val editText: EditText? = findViewById(R.id.time_num)
                    if (editText != null) {
                        editText.inputType = InputType.TYPE_CLASS_TEXT
                    }

                } else {
                    findViewById<EditText>(R.id.time_num).setText(coefficients.get(i))
                }

            }
        }
}

/**
 * Back starts MainActivity with FLAG_ACTIVITY_CLEAR_TASK, without the save extras, and finishes
 * this screen.
 */
override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
        val intent = Intent(this, MainActivity::class.java).apply{
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)}
        startActivity(intent)
        finish()
    }
    // Called for every key, back included, so the default handling still runs after this activity
    // is finished.
    return super.onKeyDown(keyCode, event)
}
}
