/*
 * A settings screen that keeps its options in the "set" SharedPreferences: two switches, a day of
 * the month, and a basic and a ratio duration stored as total minutes. It can also back up and
 * restore two database tables through text files. onCreateView inflates the layout, loads the
 * saved switch states, and attaches click listeners. Each listener opens a dialog, checks the
 * input, and writes through one shared Editor. back_up first deals with the storage permission,
 * then offers either writing every row of both helpers to a ".zf" file in Downloads, or listing
 * ".zf" files and reloading the chosen one into the tables.
 */
package com.example.timeinwork

import android.Manifest
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.icu.text.SimpleDateFormat
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.example.timeinwork.adapter.UserDBHelper
import com.example.timeinwork.adapter.UserInfo
import com.example.timeinwork.adapter.dateDBHelper
import com.example.timeinwork.adapter.dateInfo

import java.io.File
import java.util.Calendar
import java.util.Date

class setpager : Fragment(){

    /**
     * Last day saved through the day dialog during this fragment's life. It starts at 0 and is
     * never read back from preferences, so the first valid entry is always written, even when it
     * equals the stored value.
     */
    var setday = 0
    /**
     * Mirrors the "ratio" preference, read in onCreateView to set the first switch.
     */
    private var ratio = false
    private var grade = false
    /**
     * Basic and ratio durations in total minutes, assigned only when both pairs of the time dialog
     * pass their checks.
     */
    var bastime = 0
    var ratio_time=0
    /**
     * Both helpers are assigned in back_up only when permission is held. The button listeners that
     * use them are attached in that same branch, so these fields are set before any use.
     */
    private lateinit var mHelper:UserDBHelper
    private lateinit var mData: dateDBHelper

    /**
     * Builds the settings view. The preferences are read once here, and every listener below
     * closes over the same sharedPreferences and edit. Each write calls commit, which saves
     * synchronously.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    @SuppressLint("SetTextI18n")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate (R.layout.set, container, false)
        // context!! throws if the fragment is not attached when the view is created.
        val sharedPreferences = context!!.getSharedPreferences("set", Context.MODE_PRIVATE)
        val edit : SharedPreferences.Editor= sharedPreferences.edit()
        ratio = sharedPreferences.getBoolean("ratio",false)
        grade = sharedPreferences.getBoolean("grade",false)
        // The switches get their saved state before their change listeners are attached near the
        // end of this method, so setting isChecked here writes nothing back.
        var ratiocheck = view.findViewById<Switch>(R.id.time_ratio)
        ratiocheck.isChecked=ratio


        var gradecheck = view.findViewById<Switch>(R.id.time_check)
        gradecheck.isChecked=grade



//关于
        var about = view.findViewById<TextView>(R.id.about)
        about.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                AlertDialog.Builder(context!!)
                    .setTitle("关于软件")
                    .setMessage("关于软件版本号：V3.1\n" +
                            "意见建议请联系：feedback@mail.example\n" +
                            "感谢您的使用与支持")
                    .setPositiveButton("确定",null)
                    .show()
            }

        })

//设置日期
        var setdate = view.findViewById<TextView>(R.id.set_Day)
        // The day dialog is prefilled from "setday", or with 0 when nothing has been saved yet.
        setdate.setOnClickListener(object : View.OnClickListener{
            @SuppressLint("SetTextI18n")
            override fun onClick(v: View?) {
                val view1 = layoutInflater.inflate(R.layout.setday,null)
                val builder = android.app.AlertDialog.Builder(context)
                builder.setView(view1)
                val date = view1.findViewById<EditText>(R.id.setday)
                var start = sharedPreferences.getInt("setday",0)
                date.setText(start.toString())
                date.setOnClickListener(object :View.OnClickListener{
                    override fun onClick(v: View?) {
                        view1.findViewById<EditText>(R.id.setday).requestFocus()
                        // The numeric keyboard is set only after the field is tapped, so typed
                        // text can still be non-numeric. The range check in the OK handler rejects
                        // it.
                        view1.findViewById<EditText>(R.id.setday).inputType= InputType.TYPE_CLASS_NUMBER
                    }
                })
                builder.setPositiveButton("确定", object : DialogInterface.OnClickListener{
                    override fun onClick(di: DialogInterface?, which: Int) {
                            // Only days 1..31 are accepted, and an empty or non-numeric entry is
                            // not. The check does not depend on the month, so 31 is allowed for
                            // every month.
                            if(view1.findViewById<EditText>(R.id.setday).text.toString().toIntOrNull() in 1..31){
                                // Skips the write when the entry matches setday. For example,
                                // entering 10 twice in one visit commits once, but the success
                                // toast appears both times.
                                if (view1.findViewById<EditText>(R.id.setday).text.toString().toInt()!= setday){
                                    setday = view1.findViewById<EditText>(R.id.setday).text.toString().toInt()
                                    edit.putInt("setday",setday)
                                    println(setday)
                                    edit.commit()
                                }
                                Toast.makeText(context,"设置成功", Toast.LENGTH_LONG).show()
                            }
                            else{
                                Toast.makeText(context, "输入错误，请输入正确的日期！", Toast.LENGTH_LONG).show()
                            }
                        }
                }).setNegativeButton("取消",null)
                builder.create().show()
            }

        })

//设置时间
        var times = view.findViewById<TextView>(R.id.set_Time)
        // The time dialog edits two hour/minute pairs that are stored as single minute totals.
        times.setOnClickListener(object : View.OnClickListener{
            @SuppressLint("SetTextI18n")
            override fun onClick(v: View?) {
                val view1 = layoutInflater.inflate(R.layout.settime,null)
                val builder = android.app.AlertDialog.Builder(context)
                builder.setView(view1)
                // Stored totals are split for display. For example, 150 shows as hour 2 and minute
                // 30, and 5 shows as 0 and 5 with no zero padding. Only a total of 0 gets the
                // minute text "00".
                var basic_minutes = sharedPreferences.getInt("time",0)
                var ratio_minutes= sharedPreferences.getInt("ratiotime",0)
                if (basic_minutes == 0){
                    view1.findViewById<EditText>(R.id.basic_hour).setText("0")
                    view1.findViewById<EditText>(R.id.basic_minter).setText("00")
                }else{
                    view1.findViewById<EditText>(R.id.basic_hour).setText((basic_minutes/60).toString())
                    view1.findViewById<EditText>(R.id.basic_minter).setText((basic_minutes%60).toString())
                }
                if (ratio_minutes== 0){
                    view1.findViewById<EditText>(R.id.ratio_hour).setText("0")
                    view1.findViewById<EditText>(R.id.ratio_minter).setText("00")
                }else{
                    view1.findViewById<EditText>(R.id.ratio_hour).setText((ratio_minutes/60).toString())
                    view1.findViewById<EditText>(R.id.ratio_minter).setText((ratio_minutes%60).toString())
                }
                builder.setPositiveButton("确定", object : DialogInterface.OnClickListener{
                    override fun onClick(di: DialogInterface?, which: Int) {
                        // Basic hours must be at least 0 and minutes must be 0..59; an empty or
                        // non-numeric field fails. Both must pass before the ratio pair is checked.
                        if((view1.findViewById<EditText>(R.id.basic_hour).text.toString().toIntOrNull() ?: -1)>=0&&
                                view1.findViewById<EditText>(R.id.basic_minter).text.toString().toIntOrNull() in 0..59){
                            if((view1.findViewById<EditText>(R.id.ratio_hour).text.toString().toIntOrNull() ?: -1)>=0&&
                                    view1.findViewById<EditText>(R.id.ratio_minter).text.toString().toIntOrNull() in 0..59){
                                // Both pairs have already passed their checks, so these toInt
                                // calls succeed. Hours 1 and minutes 45 give 1*60+45 = 105.
                                bastime=view1.findViewById<EditText>(R.id.basic_hour).text.toString().toInt()*60+view1.findViewById<EditText>(R.id.basic_minter).text.toString().toInt()
                                ratio_time=view1.findViewById<EditText>(R.id.ratio_hour).text.toString().toInt()*60+view1.findViewById<EditText>(R.id.ratio_minter).text.toString().toInt()
                                println(bastime)
                                // Both totals are saved in the same commit. If the ratio pair
                                // fails, neither is written.
                                edit.putInt("time",bastime)
                                edit.putInt("ratiotime",ratio_time)
                                edit.commit()
                                Toast.makeText(context,"设置成功", Toast.LENGTH_LONG).show()
                            }
                            else{
                                Toast.makeText(context, "输入错误，请输入正确的系数时长！", Toast.LENGTH_LONG).show()
                            }
                        }
                        else{
                            Toast.makeText(context, "输入错误，请输入正确的基础时长！", Toast.LENGTH_LONG).show()
                        }
                    }
                }).setNegativeButton("取消",null)
                builder.create().show()
            }

        })

//备份与导出
        var back = view.findViewById<TextView>(R.id.back_up)
        back.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                back_up()
            }

        })

        // The handler reads the switch from the fragment's view rather than using p1. It fires
        // only after onCreateView has returned the view, so view!! is set by then.
        ratiocheck.setOnCheckedChangeListener(object :CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(p0: CompoundButton?, p1: Boolean) {
                if (this@setpager.view!!.findViewById<Switch>(R.id.time_ratio).isChecked){
                    edit.putBoolean("ratio",true)
                    edit.commit()
                }else{
                    edit.putBoolean("ratio",false)
                    edit.commit()
                }
            }

        })

        // Same handling as the ratio switch, for the "grade" key.
        gradecheck.setOnCheckedChangeListener(object :CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(p0: CompoundButton?, p1: Boolean) {
                if (this@setpager.view!!.findViewById<Switch>(R.id.time_check).isChecked){
                    edit.putBoolean("grade",true)
                    edit.commit()
                }else{
                    edit.putBoolean("grade",false)
                    edit.commit()
                }
            }
        })

        return view
    }

    /**
     * Shows the backup and restore dialog, or a message when the storage permission is not held.
     * The check runs right after the request is issued and does not wait for the user's answer in
     * the system prompt. A grant given there counts from the next call.
     */
    fun back_up() {
        requestPermission()
        if (hasPermission()) {
            val view1 = layoutInflater.inflate(R.layout.back_up, null)
            val builder = android.app.AlertDialog.Builder(context)
            val view = TextView(context).apply {
                gravity = Gravity.CENTER
                setTextColor(Color.BLACK)
                textSize = 24F
                text = "备份与恢复"
            }
            builder.setCustomTitle(view)
            // Helper instances are fetched here. The backup and restore handlers below rely on
            // them.
            mHelper = UserDBHelper.getInstance(context!!)
            mData = dateDBHelper.getInstance(context!!)
            // show() returns the dialog, so both handlers can dismiss it when they finish.
            val dialog = builder.setView(view1)
                .show()
            view1.findViewById<TextView>(R.id.back).setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    // The file name is built from getNow(). On N and later it has minute
                    // precision, so a second backup in the same minute replaces the first.
                    val path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + "/${getNow()}.zf"
                    File(path).delete()
                    // Each row is appended as one comma-separated line, tagged in the first field
                    // so restore can tell the two tables apart. Subjects and remarks go through
                    // field(), so their commas do not split the line.
                    for (i in mHelper.queryAll()){
                        // Field order for UserInfo lines: tag, date, timeinterval, subjects,
                        // remark, time, position1, a. The restore code reads them back by these
                        // indices.
                        File(path).appendText("UserInfo,${i.date},${i.timeinterval},${field(i.subjects)},${field(i.remark)},${i.time},${i.position1},${i.a}"+"\n")
                    }
                    for (i in mData.queryAll()){
                        // Field order for dateInfo lines: tag, startdate, enddate, subjects,
                        // remark, day, time, position1, a.
                        File(path).appendText("dateInfo,${i.startdate},${i.enddate},${field(i.subjects)},${field(i.remark)},${i.day},${i.time},${i.position1},${i.a}"+"\n")
                    }
                    Toast.makeText(context,"数据已备份到$path！",Toast.LENGTH_LONG).show()
                    dialog.dismiss()
                }

            })
            view1.findViewById<TextView>(R.id.recover).setOnClickListener(object :View.OnClickListener{
                override fun onClick(v: View?) {
                    // The walk starts at the shared storage root with depth 2. The Downloads
                    // folder sits at depth 1 and its files at depth 2, so backups written above
                    // are found, but deeper files are not.
                    val walk = File("/storage/emulated/0/").walk()
                    val list = ArrayList<String>()
                    for (i in walk.maxDepth(2).filter { it.isFile }.filter { it.extension == "zf" }) {
                        list.add(i.path)
                    }

                        println(list)

                    val builder = AlertDialog.Builder(context!!)
                    val view = TextView(context!!).apply {
                        gravity = Gravity.CENTER
                        setTextColor(Color.BLACK)
                        textSize = 18F
                        text = "选择你要恢复的数据"
                    }
                    builder.setCustomTitle(view)
                    // The dialog rows show full paths, in the order the walk found them.
                    val items = arrayOfNulls<CharSequence>(list.size)
                    // the first entry is preselected in the list below
                    var recover_path = if (list.isEmpty()) "" else list[0]
                    for (j in list.indices){
                        items[j] = list[j]
                    }

                    // Row 0 is preselected to match recover_path's initial value. Picking another
                    // row updates recover_path.
                    builder
                        .setSingleChoiceItems(items, 0){ _, which ->
                        recover_path = list[which]
                    }
                        .setNeutralButton("确定") { _, _ ->
                            // With no backup found there is nothing to restore.
                            if (recover_path.isEmpty()) return@setNeutralButton
                            val file = File(recover_path)
                            val readLines = file.readLines()
                            // A table is cleared only when some line mentions its tag, so a file
                            // holding only one table's rows leaves the other table as it is. The
                            // tag is found by substring here, but by exact first field in the loop
                            // below.
                            val userInfoIndex = readLines.indexOfLast { it.contains("UserInfo") }
                            if (userInfoIndex >= 0) {
                                mHelper.deleteAll()
                            }
                            val dateInfoIndex = readLines.indexOfLast { it.contains("dateInfo") }
                            if (dateInfoIndex >= 0) {
                                mData.deleteAll()
                            }
                            // Lines whose first field is neither tag are skipped. A malformed
                            // number makes toLong or toFloat throw. Any rows inserted before that
                            // line stay, and the tables were already cleared.
                            for (i in readLines){
                                val split = i.split(",")
                                println(split)
                                if (split[0] == "UserInfo"){
                                    val date = split[1].toLong()
                                    val timeinterval = split[2]
                                    val subjects = unfield(split[3])
                                    val time = split[5].toLong()
                                    val remark = unfield(split[4])
                                    val position1 = split[6].toFloat()
                                    // For UserInfo, fields 1 through 6 are passed. The trailing
                                    // field a is not read.
                                    val userInfo = UserInfo(date = date,subjects = subjects,timeinterval = timeinterval,time = time,remark = remark,position1 = position1)
                                    mHelper.insert(userInfo)
                                    println("111")
                                }else if (split[0] == "dateInfo"){
                                    val startdate = split[1].toLong()
                                    val enddate = split[2].toLong()
                                    val subjects = unfield(split[3])
                                    val day = split[5].toLong()
                                    val remark = unfield(split[4])
                                    val time = split[6].toLong()
                                    // For dateInfo, fields 1 through 6 are passed. position1 and
                                    // a, at indices 7 and 8, are not read.
                                    val dateInfo = dateInfo(startdate = startdate,subjects = subjects,enddate = enddate,day = day,remark = remark,time = time)
                                    mData.insert(dateInfo)
                                    println("222")
                                }
                            }
                            val list1 = mHelper.queryAll()
                            println(list1)
                            Toast.makeText(context, "导入数据成功！", Toast.LENGTH_LONG).show()
                            dialog.dismiss()
                        }
                        .setPositiveButton("取消",null)
                        .show()

                }

            })

        }else{
            AlertDialog.Builder(context!!)
                .setMessage("您还没有开启软件存储权限，要使用此功能请开启软件存储权限！！")
                .setPositiveButton("确定", null)
                .show()
        }

    }

    /** Backup lines are split on ",", so a text field carries "%" as "%25" and "," as "%2C". */
    private fun field(text: String) = text.replace("%", "%25").replace(",", "%2C")

    /** Turns a field written by field() back into its text. */
    private fun unfield(text: String) = text.replace("%2C", ",").replace("%25", "%")

    /**
     * On M and later the request is always issued with request code 1, even if already granted.
     * The rationale check only prints a line.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private fun requestPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                System.out.println("re")
            }
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
        }
    }

    /**
     * Below M the permission is granted at install time, so this returns true.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private fun hasPermission(): Boolean{
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 判断权限
            return context!!.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        }
        return true
    }

    /**
     * Builds the backup file's base name from the current local time. On N and later the pattern
     * is "yyyy-MM-dd HH:mm". Earlier versions join unpadded fields and add seconds and
     * milliseconds. For example, the time part 9:05:07.030 becomes "9:5:7.30".
     */
    fun getNow(): String {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            return SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date())
        }else{
            var calendar = Calendar.getInstance()
            var year = calendar.get(Calendar.YEAR).toString() + "-"
            // Calendar.MONTH counts from 0, so 1 is added to give the usual month number.
            var month = (calendar.get(Calendar.MONTH) + 1).toString() + "-"
            var day = calendar.get(Calendar.DATE).toString() + " "
            var hour = calendar.get(Calendar.HOUR_OF_DAY).toString() + ":"
            var minute = calendar.get(Calendar.MINUTE).toString() + ":"
            var second = calendar.get(Calendar.SECOND).toString() + "."
            var ms = calendar.get(Calendar.MILLISECOND).toString()
            return  year + month+day + hour + minute + second +ms
        }
    }
}
