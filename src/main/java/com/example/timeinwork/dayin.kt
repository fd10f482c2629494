/*
 * Screen for adding or editing a period of work away, with the start and end day picked on two
 * tabbed pages. When Done is pressed, the dates are read from the "timeval" preferences. The time
 * of each UserDBHelper record inside that range is summed, and the period is updated or inserted
 * in dateDBHelper. Every exit path starts MainActivity and finishes this activity.
 */
package com.example.timeinwork

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.format.DateUtils
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.example.timeinwork.adapter.MyAdapter
import com.example.timeinwork.adapter.UserDBHelper
import com.example.timeinwork.adapter.dateDBHelper
import com.example.timeinwork.adapter.dateInfo
import com.google.android.material.tabs.TabLayout

class dayin : AppCompatActivity() {

    private lateinit var mHelper: UserDBHelper
    private lateinit var mData: dateDBHelper
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dayin)

//       选择弹窗
        val mTitles = arrayListOf("开始日期","结束日期")
        val mFragments = arrayListOf<Fragment>(start_day(),end_day())
        val adapter = MyAdapter(supportFragmentManager,mTitles)
        adapter.setFragments(mFragments)
        val mViewPager = findViewById<ViewPager>(R.id.view_day)
        mViewPager.adapter = adapter
        var mTabLayout = findViewById<TabLayout>(R.id.tab_day)
        mTabLayout.setupWithViewPager(mViewPager)
//        数据库以及存储
        mData = dateDBHelper.getInstance(this)
        // Preferences are read again inside the click handler rather than copied now, so dates
        // stored while the tabs are in use are the ones saved.
        val sp = getBaseContext().getSharedPreferences("timeval", Context.MODE_PRIVATE)
        val edit = sp.edit()

        val mainSend = Intent(this,MainActivity::class.java)
//      获取Fragment传值
        val fragmentSend = intent
        val bundle = fragmentSend.extras
        var inquire = dateInfo()
        // Holds the update result or the new insert id, which is sent to MainActivity as sql_date.
        var sqlM : Int = 0

//        修改在外工作天数内容传值
        if (bundle != null) {
            val text_title = findViewById<TextView>(R.id.day_title)
            text_title.setText("修改在外工作天数")
            // Any extras switch the screen into edit mode: the stored period's dates are copied to
            // the sql_ keys and its text fields are prefilled.
            val sql_rowid = bundle.getLong("rowid")
            // The rowid must match a row, since the first result is taken directly.
            inquire = mData.query("rowid='${sql_rowid}'")[0]
            edit.putLong("sql_startdate",inquire.startdate)
            edit.putLong("sql_enddate",inquire.enddate)
            edit.commit()
            val work_et = findViewById<EditText>(R.id.work_w)
            work_et.setText(inquire.subjects)
            val remark_et = findViewById<EditText>(R.id.remark_w)
            remark_et.setText(inquire.remark)
        }
//        完成
        val done = findViewById<ImageView>(R.id.day_done)
        done.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
//时间数据库
                mHelper = UserDBHelper.getInstance(this@dayin)
                val selectAll = mHelper.queryAll()
                var worktime: Long = 0
                for (user in selectAll) {
                    // The range check is inclusive, and a missing key reads as 0. For example,
                    // with start 100 and end 200, records dated 100 and 200 both count.
                    if (sp.getLong("startdate",0) <= user.date && sp.getLong("enddate",0) >= user.date){
                        worktime += user.time
                    }
                }
                //更新日期数据库
                val dateInfo = dateInfo(0, 0,
                    sp.getLong("startdate",0),
                    findViewById<EditText>(R.id.work_w).text.toString(),
                    sp.getLong("enddate",0),
                    ((sp.getLong("enddate",0) - sp.getLong("startdate",0)) / DateUtils.DAY_IN_MILLIS + 1),
                    findViewById<EditText>(R.id.remark_w).text.toString(),
                    worktime,0,0)
                // The day count above is inclusive: a start and end two days apart in milliseconds
                // give 2 + 1 = 3, and partial days are truncated by the division.
                if (bundle != null) {
                    sqlM = mData.update(dateInfo,"rowid='${inquire.rowid}'")
                    mainSend.putExtra("updata_date",true)
                }else {
//                    添加日期数据库
                    val insert = mData.insert(dateInfo)
                    sqlM = insert.toInt()
                }
                // The picked dates are cleared after saving so the next visit does not reuse them.
                edit.clear().commit()
                mainSend.putExtra("sql_date",sqlM)
                startActivity(mainSend.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK))
                finish()
            }
        })
        val back = findViewById<ImageView>(R.id.day_back)
        back.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                // Cancelling sends only pager 2, with no sql_date.
                mainSend.putExtra("pager",2)
                startActivity(mainSend.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK))
                finish()
            }
        })
    }
    // 主要实现返回上个页面
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The hardware back key takes the same route as the back button.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            val intent = Intent(this,MainActivity::class.java)
            intent.putExtra("pager",2)
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK))
            finish()
        }
        return super.onKeyDown(keyCode, event)
    }


}
