/*
 * Runs the app's main screen: a three-page pager (time, day, settings) under a bottom navigation
 * bar, with top-bar buttons whose jobs change with the page. The shared preferences file "set"
 * carries state between the parts: the running-timer start stamps, the yearSet flag, the search
 * range and mode, and the base values for the totals. onCreate resets part of that state, copies
 * old table rows once through dbchange, reacts to the extras it was started with, and wires the
 * time page's buttons. The navigation listener rewires the same buttons each time a tab is chosen.
 * Pages are refreshed by installing a new MyAdapter on the pager.
 */
package com.example.timeinwork

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.icu.text.SimpleDateFormat
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.CalendarView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.example.timeinwork.adapter.Sqlite
import com.example.timeinwork.adapter.UserDBHelper
import com.example.timeinwork.adapter.UserInfo
import com.example.timeinwork.adapter.dateDBHelper
import com.example.timeinwork.adapter.dateInfo
import com.google.android.material.bottomnavigation.BottomNavigationView

import java.util.Calendar
import java.util.Date

import org.jetbrains.anko.db.INTEGER
import org.jetbrains.anko.db.PRIMARY_KEY
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.UNIQUE
import org.jetbrains.anko.db.createTable

/**
 * Keeps the helpers and a few preference-backed values as fields. Most state lives in the "set"
 * preferences and is read again where it is needed.
 */
class MainActivity : AppCompatActivity() {
    /**
     * mHelper and mData are first assigned in dbchange, which onCreate calls. The search dialog's
     * total handlers assign them again before use.
     */
    private lateinit var mHelper: UserDBHelper
    private lateinit var mData : dateDBHelper
    private lateinit var navView: BottomNavigationView
    /**
     * Only dbchange uses this, to reach the database holding the "data" and "date" tables it
     * copies from.
     */
    private fun getDatabase(context: Context):Sqlite{
        return Sqlite.getInstance(context)
    }
    /**
     * Mirrors the "yearSet" preference, 0 or 1, and is read when the time tab is chosen. A value
     * above 0 shows year_month and hides year_month1.
     */
    var yearset=0
    /**
     * Loaded from "setday" in onCreate. A stored 0 (unset) becomes 25, which is then written back.
     */
    var setday =0
    /**
     * Minutes from the "time" preference. The search dialog adds them to the summed entry minutes
     * for its work-time total.
     */
    var bastime=0
    /**
     * Each tab selection re-reads the preferences and re-attaches the top-bar click listeners for
     * that tab, because the same add, search, play, stop and back views serve every page.
     * Returning true lets the bar mark the item selected; returning false for an unknown id leaves
     * the selection unchanged.
     */
    private val onNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener {
        val sharedPreferences = baseContext.getSharedPreferences(
            "set",
            Context.MODE_PRIVATE
        )
        // This one editor is captured by every click listener set in this pass, and each listener
        // commits its own puts.
        val editor = sharedPreferences.edit()

        when (it.itemId) {
            R.id.navigation_home -> {
                findViewById<ImageView>(R.id.add).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.search).visibility = View.VISIBLE
                findViewById<TextView>(R.id.Title).text = "时间"
                yearset = sharedPreferences.getInt("yearSet",0)
                editor.commit()
                // On this tab exactly one of the two toggle icons is shown. Clicking year_month
                // stores 0 and shows year_month1, and clicking year_month1 does the reverse.
                if(yearset>0) {
                    findViewById<ImageView>(R.id.year_month1).visibility = View.GONE
                    findViewById<ImageView>(R.id.year_month).visibility = View.VISIBLE
                }else {
                    findViewById<ImageView>(R.id.year_month1).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.year_month).visibility = View.GONE
                }
                findViewById<ImageView>(R.id.year_month).setOnClickListener {
                    findViewById<ImageView>(R.id.year_month).visibility = View.GONE
                    findViewById<ImageView>(R.id.year_month1).visibility = View.VISIBLE
                    editor.putInt("yearSet",0)
                    editor.commit()
                    // The commit comes before the new adapter, so anything the rebuilt pages read
                    // from the preferences already holds the new flag.
                    findViewById<NoScrollViewPager>(R.id.view_pager).adapter = MyAdapter(
                        supportFragmentManager
                    )
                }
                findViewById<ImageView>(R.id.year_month1).setOnClickListener {
                    findViewById<ImageView>(R.id.year_month1).visibility = View.GONE
                    findViewById<ImageView>(R.id.year_month).visibility = View.VISIBLE
                    editor.putInt("yearSet",1)
                    editor.commit()
                    findViewById<NoScrollViewPager>(R.id.view_pager).adapter = MyAdapter(
                        supportFragmentManager
                    )
                }
                // Page 0 is the time page, following the adapter's order timepager, daypager,
                // setpager.
                findViewById<NoScrollViewPager>(R.id.view_pager).setCurrentItem(0)
                // A nonzero "time_out" means play was pressed and stop has not been pressed since,
                // so stop is shown in place of play.
                if(sharedPreferences.getLong("time_out",0)>0){
                    findViewById<ImageView>(R.id.play).visibility = View.GONE
                    findViewById<ImageView>(R.id.stop).visibility = View.VISIBLE
                }
                else{
                    findViewById<ImageView>(R.id.play).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.stop).visibility = View.GONE
                }
                findViewById<ImageView>(R.id.play).setOnClickListener {
                    // Stores the start moment as epoch milliseconds. Nothing else happens until
                    // stop is pressed.
                    editor.putLong("time_out",Date().time)
                    editor.commit()
                    findViewById<ImageView>(R.id.play).visibility = View.GONE
                    findViewById<ImageView>(R.id.stop).visibility = View.VISIBLE
                }
                findViewById<ImageView>(R.id.stop).setOnClickListener{
                    findViewById<ImageView>(R.id.play).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.stop).visibility = View.GONE
                    // Stop opens timein, finishes this activity, and then sets the "time_stop"
                    // flag in the preferences.
                    val intent = Intent(this, timein::class.java)
                    startActivity(intent)
                    finish()
                    editor.putBoolean("time_stop",true)
                    editor.commit()
                }
                // Add opens timein and finishes this activity, so coming back goes through a new
                // MainActivity whose onCreate reads any extras it was started with.
                findViewById<ImageView>(R.id.add).setOnClickListener {
                    val intent = Intent(this, timein::class.java)
                    startActivity(intent)
                    finish()
                }
                // On the time tab, the search dialog runs in time mode (isdate false).
                findViewById<ImageView>(R.id.search).setOnClickListener {
                    find()
                }
                // Back is visible only while search results are shown. It restores the search
                // button and installs a fresh adapter.
                findViewById<ImageView>(R.id.back).setOnClickListener {
                    findViewById<ImageView>(R.id.search).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.back).visibility = View.GONE
                    findViewById<NoScrollViewPager>(R.id.view_pager).adapter = MyAdapter(supportFragmentManager)
                }
                // Switching tabs while results are shown ends search mode the same way pressing
                // back does.
                if (findViewById<ImageView>(R.id.back).visibility == View.VISIBLE) {
                    findViewById<ImageView>(R.id.search).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.back).visibility = View.GONE
                    findViewById<NoScrollViewPager>(R.id.view_pager).adapter = MyAdapter(supportFragmentManager )
                }
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_dashboard -> {
                findViewById<ImageView>(R.id.add).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.search).visibility = View.VISIBLE
                // The yearSet toggle belongs to the time page and is hidden here.
                findViewById<ImageView>(R.id.year_month).visibility = View.GONE
                findViewById<ImageView>(R.id.year_month1).visibility = View.GONE
                findViewById<ImageView>(R.id.search).visibility = View.VISIBLE
                findViewById<TextView>(R.id.Title).text = "天数"
                findViewById<NoScrollViewPager>(R.id.view_pager).setCurrentItem(1)
                // Same running-timer rule as the time tab, but keyed on "start_out", so each tab
                // keeps its own start stamp.
                if(sharedPreferences.getLong("start_out",0)>0){
                    findViewById<ImageView>(R.id.play).visibility = View.GONE
                    findViewById<ImageView>(R.id.stop).visibility = View.VISIBLE
                }
                else{
                    findViewById<ImageView>(R.id.play).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.stop).visibility = View.GONE
                }
                findViewById<ImageView>(R.id.add).setOnClickListener {
                    val intent = Intent(this, dayin::class.java)
                    startActivity(intent)
                    finish()
                }
                // find(true) puts the dialog in day mode: the weighted line is hidden, and the
                // total shows summed days instead of hours.
                findViewById<ImageView>(R.id.search).setOnClickListener {
                    find(true)
                }
                findViewById<ImageView>(R.id.play).setOnClickListener {
                    editor.putLong("start_out",Date().time)
                    editor.commit()
                    findViewById<ImageView>(R.id.play).visibility = View.GONE
                    findViewById<ImageView>(R.id.stop).visibility = View.VISIBLE
                }
                // Mirrors the time tab with its own keys: stop opens dayin and sets "date_stop".
                findViewById<ImageView>(R.id.stop).setOnClickListener{
                    findViewById<ImageView>(R.id.play).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.stop).visibility = View.GONE
                    val intent = Intent(this, dayin::class.java)
                    startActivity(intent)
                    finish()
                    editor.putBoolean("date_stop",true)
                    editor.commit()
                }
                // After the adapter is replaced, setCurrentItem(1) keeps the day page in view.
                findViewById<ImageView>(R.id.back).setOnClickListener {
                    findViewById<ImageView>(R.id.search).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.back).visibility = View.GONE
                    findViewById<NoScrollViewPager>(R.id.view_pager).adapter = MyAdapter(supportFragmentManager)
                    findViewById<NoScrollViewPager>(R.id.view_pager).setCurrentItem(1)
                }
                if (findViewById<ImageView>(R.id.back).visibility == View.VISIBLE) {
                    findViewById<ImageView>(R.id.search).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.back).visibility = View.GONE
                    findViewById<NoScrollViewPager>(R.id.view_pager).adapter = MyAdapter(supportFragmentManager )
                    findViewById<NoScrollViewPager>(R.id.view_pager).setCurrentItem(1)
                }
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_notifications -> {
                // The settings page has no top-bar actions, so all of them except back are hidden.
                findViewById<ImageView>(R.id.add).visibility = View.GONE
                findViewById<ImageView>(R.id.search).visibility = View.GONE
                findViewById<ImageView>(R.id.year_month).visibility = View.GONE
                findViewById<ImageView>(R.id.year_month1).visibility = View.GONE
                findViewById<ImageView>(R.id.play).visibility = View.GONE
                findViewById<ImageView>(R.id.stop).visibility = View.GONE
                findViewById<TextView>(R.id.Title).text = "设置"
                findViewById<NoScrollViewPager>(R.id.view_pager).setCurrentItem(2)
                return@OnNavigationItemSelectedListener true
            }
            else -> return@OnNavigationItemSelectedListener false
        }

    }
    /**
     * Extra minutes from "ratiotime", added to the weighted total in the search dialog.
     */
    var ratio_time=0
    /**
     * A copy of "time_out" read in onCreate. The play and stop logic re-reads the preference
     * itself.
     */
    private var time_out = 0L
    /**
     * Read from "ratio". When true, the time-mode search dialog shows the weighted-total line.
     */
    private var ratio = false

    /**
     * The order of steps matters here. The setday default and the search-range reset are committed
     * before the adapter is installed. The navigation listener is attached before the extras may
     * switch to the day tab, because setting selectedItemId runs that listener.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        navView = findViewById(R.id.nav_view)
        // Back starts hidden because no search is active on a new screen.
        findViewById<ImageView>(R.id.back).visibility = View.GONE
        val sharedPreferences = getSharedPreferences("set", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        setday = sharedPreferences.getInt("setday",0)
        bastime=sharedPreferences.getInt("time",0)
        // A stored 0 means the value was never set, so 25 becomes the stored default.
        if(setday==0)setday=25
        editor.putInt("setday",setday)
        // The search range and yearSet are reset on every creation, so neither a picked range nor
        // yearSet 1 carries over into a new MainActivity.
        editor.putLong("starttime",0)
        editor.putLong("endtime",0)
        editor.putInt("yearSet",0)
        editor.commit()
        findViewById<NoScrollViewPager>(R.id.view_pager).adapter = MyAdapter(supportFragmentManager)
        navView.setOnNavigationItemSelectedListener (onNavigationItemSelectedListener)
        // These listeners repeat the time-tab wiring from the navigation listener, so the buttons
        // work on the first page before any tab is picked.
        findViewById<ImageView>(R.id.add).setOnClickListener {
            val intent = Intent(this, timein::class.java)
            startActivity(intent)
            finish()
        }
        findViewById<ImageView>(R.id.year_month).setOnClickListener {
            findViewById<ImageView>(R.id.year_month).visibility = View.GONE
            findViewById<ImageView>(R.id.year_month1).visibility = View.VISIBLE
            editor.putInt("yearSet",0)
            editor.commit()
            findViewById<NoScrollViewPager>(R.id.view_pager).adapter = MyAdapter(supportFragmentManager)
        }
        findViewById<ImageView>(R.id.year_month1).setOnClickListener {
            findViewById<ImageView>(R.id.year_month1).visibility = View.GONE
            findViewById<ImageView>(R.id.year_month).visibility = View.VISIBLE
            editor.putInt("yearSet",1)
            editor.commit()
            findViewById<NoScrollViewPager>(R.id.view_pager).adapter = MyAdapter(supportFragmentManager)
        }
        findViewById<ImageView>(R.id.search).setOnClickListener {
            find()
        }

        findViewById<ImageView>(R.id.back).setOnClickListener {
            findViewById<ImageView>(R.id.search).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.back).visibility = View.GONE
            findViewById<NoScrollViewPager>(R.id.view_pager).adapter = MyAdapter(supportFragmentManager)
        }
        // Runs on every creation, but copies only while the target helper tables are empty, so
        // rows are not added twice.
        dbchange()
        val intent = intent
        val bundle = intent.extras
        // An "sql_time" above 0 takes priority over the day keys. "updata_time" then picks between
        // the updated and saved toasts.
        if(bundle!=null) {
            if (bundle.getInt("sql_time") > 0){
                if (bundle.getBoolean("updata_time")){
                    val toast = Toast.makeText(this, "数据已更新！！", Toast.LENGTH_SHORT)
                    toast.show()
                }
                else{
                    val toast = Toast.makeText(this, "数据已保存！！", Toast.LENGTH_SHORT)
                    toast.show()
                }
                findViewById<NoScrollViewPager>(R.id.view_pager).adapter = MyAdapter(supportFragmentManager)
            }
            else if (bundle.getInt("sql_date") > 0||bundle.getInt("pager")==2) {
                if (bundle.getBoolean("updata_date")){
                    val toast = Toast.makeText(this, "数据已更新！！", Toast.LENGTH_SHORT)
                    toast.show()
                }
                else if(bundle.getInt("pager")!=2){
                    val toast = Toast.makeText(this, "数据已保存！！", Toast.LENGTH_SHORT)
                    toast.show()
                }
                findViewById<NoScrollViewPager>(R.id.view_pager).adapter = MyAdapter(supportFragmentManager)
                // Setting selectedItemId runs the navigation listener, which rewires the buttons
                // for the day tab and moves the pager to page 1.
                navView.selectedItemId = R.id.navigation_dashboard
            }
        }
        time_out=sharedPreferences.getLong("time_out",0)
        // Same rule as the time tab: a stored start stamp shows stop instead of play.
        if(sharedPreferences.getLong("time_out",0)>0){
            findViewById<ImageView>(R.id.play).visibility = View.GONE
            findViewById<ImageView>(R.id.stop).visibility = View.VISIBLE
        }
        else{
            findViewById<ImageView>(R.id.play).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.stop).visibility = View.GONE
        }
        findViewById<ImageView>(R.id.play).setOnClickListener {
            editor.putLong("time_out",Date().time)
            editor.commit()
            findViewById<ImageView>(R.id.play).visibility = View.GONE
            findViewById<ImageView>(R.id.stop).visibility = View.VISIBLE
        }
        findViewById<ImageView>(R.id.stop).setOnClickListener{
            findViewById<ImageView>(R.id.play).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.stop).visibility = View.GONE
            val intent = Intent(this, timein::class.java)
            startActivity(intent)
            finish()
            editor.putBoolean("time_stop",true)
            editor.commit()
        }
    }
    // Copies rows from the old "data" and "date" tables into the helper databases when those are still empty
    fun dbchange() {
        // createTable with ifNotExists true leaves existing tables alone and creates empty ones on
        // a fresh database, so the queries below always find their tables.
        val db_msg = getDatabase(this).writableDatabase
        db_msg.createTable("data", true,
            "id" to INTEGER + PRIMARY_KEY + UNIQUE,
            "date" to TEXT,
            "timeinterval" to TEXT,
            "subjects" to TEXT,
            "time" to TEXT,
            "remarks" to TEXT
        )
        db_msg.createTable("date", true,
            "id" to INTEGER + PRIMARY_KEY + UNIQUE,
            "startdate" to TEXT,
            "endate" to TEXT,
            "subjects" to TEXT,
            "day_d" to TEXT,
            "time_d" to TEXT,
            "remarks" to TEXT
        )
        // Reads every row of "data". Columns are read by index in the order declared above: 1
        // date, 2 timeinterval, 3 subjects, 4 time, 5 remarks.
        val cursor = db_msg.query(
            "data",
            null,
            null,
            null,
            null,
            null,
            null
        )
        mHelper = UserDBHelper.getInstance(this)
        var size = 0
        // Rows are copied only when the old table has rows and the helper holds none. Once a copy
        // has been made, later runs skip this block.
        if (cursor.count > 0) {
            size = mHelper.queryAll().size
            if (size == 0) {
                cursor.moveToFirst()
                if (cursor.count != 0) {
                    for (i in 0..cursor.count - 1) {
                        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm")
                        // The stored day is joined with the part of timeinterval before the first
                        // "-" to form the start moment. An interval of "08:30-17:00" contributes
                        // "08:30", and the result is kept as epoch milliseconds.
                        val date: Date = sdf.parse(cursor.getString(1)+" "+cursor.getString(2).split("-")[0])
                        val olddate: Long = date.getTime()
                        val oldinterval: String = cursor.getString(2)
                        val oldsubjects: String = cursor.getString(3)
                        val oldremark: String = cursor.getString(5)
                        // Text in the hours:minutes form becomes a count of minutes: "7:45" gives
                        // 7*60+45 = 465.
                        val oldtime: Long =cursor.getString(4).split(":")[0].toLong()*60+cursor.getString(4).split(":")[1].toLong()
                        mHelper.insert(
                            UserInfo(
                                date = olddate, subjects = oldsubjects, timeinterval = oldinterval, time = oldtime,
                                remark = oldremark
                            )
                        )
                        cursor.moveToNext()
                    }
                }
            }
        }
        // The same copy is done for "date", read by index as 1 startdate, 2 endate, 3 subjects, 4
        // day_d, 5 time_d, 6 remarks.
        val cursor_d = db_msg.query(
            "date",
            null,
            null,
            null,
            null,
            null,
            null
        )
        mData = dateDBHelper.getInstance(this)
        var size_d = 0
        if (cursor_d.count > 0) {
            size_d = mData.queryAll().size
            if (size_d == 0) {
                cursor_d.moveToFirst()
                if (cursor_d.count != 0) {
                    for (i in 0..cursor_d.count - 1) {
                        // Start and end days parse to midnight in the device's default time zone
                        // and are stored as epoch milliseconds.
                        val date: Date = SimpleDateFormat("yyyy-MM-dd").parse(cursor_d.getString(1))
                        val oldstart: Long = date.getTime()
                        val date_end: Date =
                            SimpleDateFormat("yyyy-MM-dd").parse(cursor_d.getString(2))
                        val oldend: Long = date_end.getTime()
                        val oldsubjects: String = cursor_d.getString(3)
                        // day_d must be a whole-number string. time_d is turned into minutes the
                        // same way as the time column above.
                        val oldday: Long = cursor_d.getString(4).toLong()
                        val oldremark: String = cursor_d.getString(6)
                        val oldtime_d: Long =cursor_d.getString(5).split(":")[0].toLong()*60+cursor_d.getString(5).split(":")[1].toLong()
                        mData.insert(
                            dateInfo(
                                subjects = oldsubjects, startdate = oldstart, enddate = oldend, day = oldday,
                                remark = oldremark, time = oldtime_d
                            )
                        )
                        cursor_d.moveToNext()
                    }
                }
            }
        }
        // The cursors are closed before the database they came from.
        cursor.close()
        cursor_d.close()
        db_msg.close()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back finishes this activity outright. The key event is still passed on to the default
        // handling afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish()
        }
        return super.onKeyDown(keyCode, event)
    }
    /**
     * Shows the search dialog. The two date fields write "starttime" and "endtime" to the
     * preferences as days are picked. Confirming stores "isdate" for the mode and installs a new
     * adapter. Two tappable lines show totals over all stored entries, not only those in the
     * picked range.
     */
    fun find(isdate:Boolean = false){
        val layout = layoutInflater.inflate(R.layout.find_time, findViewById<ConstraintLayout>(R.id.container), false)
        val builder = AlertDialog.Builder(this)
        val tx = TextView(this)
        var sharedPreferences = baseContext.getSharedPreferences("set",Context.MODE_PRIVATE)
        var editor = sharedPreferences.edit()
        // ratio, bastime and ratio_time are re-read from the preferences each time the dialog
        // opens.
        ratio = sharedPreferences.getBoolean("ratio",false)
        bastime = sharedPreferences.getInt("time",0)
        ratio_time = sharedPreferences.getInt("ratiotime",0)
        // The weighted line appears only in time mode, and only when ratio is switched on.
        if(ratio&&isdate==false)
            layout.findViewById<TextView>(R.id.all_ratio).visibility = View.VISIBLE
        else
            layout.findViewById<TextView>(R.id.all_ratio).visibility = View.GONE
        tx.gravity = Gravity.CENTER
        tx.setTextColor(Color.BLACK)
        tx.textSize = 20f
        tx.text = "查  询"
        // TYPE_NULL keeps the soft keyboard away, so the fields get text only through the calendar
        // pickers below.
        layout.findViewById<EditText>(R.id.find_start).inputType=InputType.TYPE_NULL
        layout.findViewById<EditText>(R.id.find_end).inputType=InputType.TYPE_NULL
        layout.findViewById<TextView>(R.id.all_ratio).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                mHelper = UserDBHelper.getInstance(this@MainActivity)
                var setListTime :MutableList<UserInfo> = mHelper.queryAll().toMutableList()
                var sumTime= 0L
                for(i in 0..setListTime.size - 1){
                    // A position1 of 0f counts as a factor of 1. Multiplying by 10 keeps one
                    // decimal of the factor in a Long: 45 minutes at 1.2 adds 540, and 45 at 1.25
                    // adds 562 after toLong drops the half.
                    if(setListTime.get(i).position1==0f)
                        sumTime+=setListTime.get(i).time*10
                    else
                        sumTime+=(setListTime.get(i).time*setListTime.get(i).position1*10).toLong()
                }
                // ratio_time, in minutes, joins the sum as tenths, and tenths are turned back into
                // hours and minutes. With ratio_time 60, one entry of 90 minutes at 1.5 gives
                // 600+1350 = 1950, so 1950/600 = 3 hours and 1950/10%60 = 15 minutes.
                layout.findViewById<TextView>(R.id.all_ratio).text="加成时间："+(ratio_time*10+sumTime)/600+"小时"+(ratio_time*10+sumTime)/10%60+"分"
            }
        })
        layout.findViewById<TextView>(R.id.all_time).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                var sumday = 0L
                // Time mode sums plain minutes plus bastime, with no factor. With bastime 30 and
                // entries of 100 and 50 minutes, the sum is 180, shown as 3 hours 0 minutes.
                if(isdate==false){
                    mHelper = UserDBHelper.getInstance(this@MainActivity)
                    var setListTime :MutableList<UserInfo> = mHelper.queryAll().toMutableList()
                    var sumTime= 0L
                    for(i in 0..setListTime.size - 1){
                            sumTime+=setListTime.get(i).time
                    }
                    layout.findViewById<TextView>(R.id.all_time).text="工作时间："+(bastime+sumTime)/60+"小时"+(sumTime+bastime)%60+"分"
                }
                else{
                    // Day mode adds up the day counts of all stored day entries.
                    mData = dateDBHelper.getInstance(this@MainActivity)
                    var setList :MutableList<dateInfo> = mData.queryAll()
                    for(i in 0..setList.size-1){
                        sumday+=setList.get(i).day
                    }
                    layout.findViewById<TextView>(R.id.all_time).text="一共在外工作了"+sumday+"天！"
                }
                layout.findViewById<TextView>(R.id.all_time).setTextColor(Color.BLACK)
            }
        })
        // Confirming needs both date fields filled. They only get text from a picked day, so by
        // then "starttime" and "endtime" already hold that range.
        builder.setCustomTitle(tx
        ).setPositiveButton("确定", DialogInterface.OnClickListener { _, _ ->
            if (layout.findViewById<EditText>(R.id.find_start).text.toString() != ""&&layout.findViewById<EditText>(R.id.find_end).text.toString() != "") {
                    if(isdate==false){
                        editor.putBoolean("isdate",false)
                        editor.commit()
                        findViewById<NoScrollViewPager>(R.id.view_pager).adapter=MyAdapter(supportFragmentManager)
                    }
                    else{
                        editor.putBoolean("isdate",true)
                        editor.commit()
                        findViewById<NoScrollViewPager>(R.id.view_pager).adapter=MyAdapter(supportFragmentManager)
                        // In day mode the pager goes back to page 1 after the new adapter is
                        // installed.
                        findViewById<NoScrollViewPager>(R.id.view_pager).setCurrentItem(1)
                    }
                // Search mode is shown by swapping search for back. Pressing back or switching
                // tabs ends it.
                findViewById<ImageView>(R.id.back).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.search).visibility = View.GONE
            } else {
                val toast = Toast.makeText(this, "请输入查询日期段！！", Toast.LENGTH_SHORT)
                toast.show()
            }
        }
        ).setNeutralButton("取消", null)
        val dialog = builder.setView(layout).create()
        dialog.show()
        // getButton returns the buttons only after show(), so their text sizes are set afterwards.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(18f)
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextSize(18f)
        // The start and end pickers each keep their own calendar, so confirming one again keeps its
        // own day.
        val calendar: Calendar = Calendar.getInstance()
        // The start calendar begins at the current time. A picked day then sets its hours, minutes
        // and seconds to 0.
        calendar.time = Date()
        val calendar_end: Calendar = Calendar.getInstance()
        // Each tap builds a fresh picker dialog. The day is stored as soon as it changes, and OK
        // stores it again. Pressing OK without picking stores whatever the calendar holds, which
        // is the current time at first, and the field stays empty.
        layout.findViewById<EditText>(R.id.find_start).setOnClickListener {
            val day_start= layoutInflater.inflate(R.layout.day_s, findViewById<ConstraintLayout>(R.id.container), false)
            val builder_start = AlertDialog.Builder(this).setView(day_start
            ).setPositiveButton("确定",DialogInterface.OnClickListener { _, _ ->
                editor.putLong("starttime",calendar.timeInMillis)
                editor.commit()
            })
            builder_start.create().show()
            day_start.findViewById<CalendarView>(R.id.date_pick).setOnDateChangeListener(object : CalendarView.OnDateChangeListener{
                override fun onSelectedDayChange(p0: CalendarView, p1: Int, p2: Int, p3: Int) {
                    // CalendarView passes a 0-based month, which is what Calendar.set expects, so
                    // p2 goes in unchanged.
                    calendar.set(p1,p2,p3,0,0,0)
                    layout.findViewById<EditText>(R.id.find_start).setText(SimpleDateFormat("yyyy-MM-dd").format(calendar.time))
                    editor.putLong("starttime",calendar.timeInMillis)
                    editor.commit()
                }
            }
            )
        }
        layout.findViewById<EditText>(R.id.find_end).setOnClickListener {
            val day_end= layoutInflater.inflate(R.layout.day_s, findViewById<ConstraintLayout>(R.id.container), false)
            val builder_end = AlertDialog.Builder(this)
            builder_end.setView(day_end)
            day_end.findViewById<CalendarView>(R.id.date_pick).setOnDateChangeListener(object : CalendarView.OnDateChangeListener{
                override fun onSelectedDayChange(p0: CalendarView, p1: Int, p2: Int, p3: Int) {
                    // The end of the range is 23:59:59 on the picked day, so entries later that
                    // same day still fall inside it.
                    calendar_end.set(p1,p2,p3,23,59,59)
                    layout.findViewById<EditText>(R.id.find_end).setText(SimpleDateFormat("yyyy-MM-dd").format(calendar_end.time))
                    editor.putLong("endtime",calendar_end.timeInMillis)
                    editor.commit()
                }
            }
            )
            builder_end.setPositiveButton("确定",DialogInterface.OnClickListener { _, _ ->
                editor.putLong("endtime",calendar_end.timeInMillis)
                editor.commit()
            })
            builder_end.create().show()
        }
    }
    /**
     * Builds the three pages once per adapter, in pager order: 0 time, 1 day, 2 settings. getItem
     * hands back those instances by position, and getCount reports the list's size.
     */
    class MyAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        var fragments: MutableList<Fragment> = mutableListOf()

        init {
            fragments.add(timepager())
            fragments.add(daypager())
            fragments.add(setpager())
        }

        override fun getItem(position: Int): Fragment {
            return fragments.get(position)
        }

        override fun getCount(): Int {
            return fragments.size
        }
    }
}
