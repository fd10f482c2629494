/*
 * Tests of the time tab and the timein screen. They cover the record list for one pay period or
 * year with its header total, period changes by swipe, pull and the year icons, adding and editing
 * records with their coefficient, deleting, the timer, and the date search. Records are seeded
 * with addTime, and each test starts a fresh MainActivity. The last tests pin the pay-period rule:
 * with set day d, a month's period runs from the day after d in the month before up to d, cut at
 * the month's end.
 */
package com.example.timeinwork

import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.TimePicker
import androidx.viewpager.widget.ViewPager
import com.example.timeinwork.adapter.Sqlite
import com.example.timeinwork.adapter.UserInfo
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TimeTabTest : AppTest() {
    private fun remarks(a: MainActivity) = rows<UserInfo>(a, R.id.time_list).map { it.remark }
    private fun page(t: timein, cls: Class<*>): View = t.supportFragmentManager.fragments.first { cls.isInstance(it) }.requireView()
    private fun picker(t: timein, cls: Class<*>): TimePicker = page(t, cls).findViewById(R.id.time_picker)

    @Test
    fun startOpensTimeTabAndWritesDefaults() {
        val a = main()
        assertEquals(25, prefs().getInt("setday", 0))
        assertEquals(0, prefs().getInt("yearSet", 1))
        assertEquals("时间", a.findViewById<TextView>(R.id.Title).text)
        assertEquals(0, a.findViewById<ViewPager>(R.id.view_pager).currentItem)
        assertEquals("请按➕开始记录数据！！", headerText(a, R.id.time_list))
        val tables = Sqlite.getInstance(app).readableDatabase.rawQuery("select name from sqlite_master where name in ('data','date')", null)
        assertEquals(2, tables.count)
    }

    @Test
    fun listShowsThePeriodInGradeOrder() {
        // With set day 25 the March 2026 period runs from 26 February to 25 March, so "out" on the
        // 25th is left out. That gives 60 + 90 = 150 minutes, shown as 2 h 30.
        addTime("2026-03-05 08:00", 90, "b")
        addTime("2026-02-25 23:00", 30, "out")
        addTime("2026-03-01 08:00", 60, "a")
        var a = main()
        assertEquals("2026年3月：\n2次共2小时30分！", headerText(a, R.id.time_list))
        assertEquals(listOf("a", "b"), remarks(a))
        // Grade takes effect in a newly started activity, which shows the reversed order.
        prefs().edit().putBoolean("grade", true).commit()
        a = main()
        assertEquals(listOf("b", "a"), remarks(a))
    }

    @Test
    fun swipeWorksWhenTheListIsScrolled() {
        addTime("2026-02-20 08:00", 30)
        // Thirty records in March fill more than the laid-out height, so the list can scroll.
        for (i in 1..30) addTime("2026-03-05 08:%02d".format(i), 1)
        val a = main()
        laidOut(a, R.id.time_list).setSelection(20)
        assertTrue(laidOut(a, R.id.time_list).firstVisiblePosition > 0)
        swipe(a, R.id.time_list, 100f, 300f, 400f, 310f)
        assertEquals(listOf(at("2026-02-20 08:00")), rows<UserInfo>(a, R.id.time_list).map { it.date })
    }

    @Test
    fun swipesPullDownAndYearIconsChangeThePeriod() {
        addTime("2026-02-20 08:00", 30)
        addTime("2026-03-05 08:00", 90)
        val a = main()
        // Left to right goes back to February, which runs 26 January to 25 February and holds 20
        // February. Right to left returns to March, and a further right-to-left stroke stays
        // there, since nothing newer exists.
        swipe(a, R.id.time_list, 100f, 300f, 400f, 310f)
        assertEquals("2026年2月：\n1次共0小时30分！", headerText(a, R.id.time_list))
        swipe(a, R.id.time_list, 400f, 300f, 100f, 310f)
        assertEquals("2026年3月：\n1次共1小时30分！", headerText(a, R.id.time_list))
        swipe(a, R.id.time_list, 400f, 300f, 100f, 310f)
        assertEquals("2026年3月：\n1次共1小时30分！", headerText(a, R.id.time_list))
        // Goes back a month, then a pull from top to bottom returns to the newest period.
        swipe(a, R.id.time_list, 100f, 300f, 400f, 310f)
        swipe(a, R.id.time_list, 100f, 100f, 110f, 400f)
        assertEquals("2026年3月：\n1次共1小时30分！", headerText(a, R.id.time_list))
        // The year icon switches to the yearly view, stored as yearSet 1. It holds both records,
        // 30 + 90 = 120 minutes, shown as 2 h 0; year_month switches back to the monthly view.
        click(a, R.id.year_month1)
        assertEquals(1, prefs().getInt("yearSet", 0))
        assertEquals(View.VISIBLE, a.findViewById<ImageView>(R.id.year_month).visibility)
        assertEquals("2026年：\n2次共2小时0分！", headerText(a, R.id.time_list))
        click(a, R.id.year_month)
        assertEquals("2026年3月：\n1次共1小时30分！", headerText(a, R.id.time_list))
    }

    @Test
    fun addSavesARecordWithItsCoefficient() {
        prefs().edit().putBoolean("ratio", true).commit()
        val a = main()
        click(a, R.id.add)
        val t = next(a, timein::class.java)
        // On both pages the date label changes on the positive button and stays put on neutral, so
        // picking day 9 and pressing neutral leaves 2026-03-02.
        for (cls in listOf(start_time::class.java, end_time::class.java)) {
            val label = page(t, cls).findViewById<TextView>(R.id.end_day)
            for ((date, button) in listOf(2 to BUTTON_POSITIVE, 9 to BUTTON_NEUTRAL)) {
                click(label)
                pickDate(dialog().findViewById(R.id.date_time), 2026, 2, date)
                press(button)
                assertEquals("2026-03-02", label.text.toString())
            }
        }
        // 8:00 to 17:30 is 9 h 30, saved as 570 minutes with interval "08:00-17:30".
        picker(t, start_time::class.java).apply { hour = 8; minute = 0 }
        picker(t, end_time::class.java).apply { hour = 17; minute = 30 }
        t.findViewById<EditText>(R.id.Subject_t).setText("work")
        t.findViewById<EditText>(R.id.Remarks_t).setText("note")
        val num = t.findViewById<EditText>(R.id.time_num)
        assertEquals("1", num.text.toString())
        // The custom item clears the field for typing, and the 1.5 item fills it in.
        click(num)
        choose("自定义")
        assertEquals("", num.text.toString())
        click(num)
        choose("1.5")
        assertEquals("1.5", num.text.toString())
        click(t, R.id.time_done)
        val back = next(t, MainActivity::class.java)
        assertEquals("数据已保存！！", toast())
        val saved = times.queryAll().single()
        assertEquals(listOf(at("2026-03-02 08:00"), 570L, "08:00-17:30", "work", "note", 1.5f), listOf(saved.date, saved.time, saved.timeinterval, saved.subjects, saved.remark, saved.position1))
        // The new record is the one the returned list shows.
        assertEquals(listOf(saved.rowid), rows<UserInfo>(back, R.id.time_list).map { it.rowid })
    }

    @Test
    fun emptyCustomCoefficientSavesAsOne() {
        prefs().edit().putBoolean("ratio", true).commit()
        val a = main()
        click(a, R.id.add)
        val t = next(a, timein::class.java)
        // Choosing custom and typing nothing must store coefficient 1.
        click(t, R.id.time_num)
        choose("自定义")
        click(t, R.id.time_done)
        next(t, MainActivity::class.java)
        assertEquals(1f, times.queryAll().single().position1)
    }

    @Test
    fun backFromAddSavesNothing() {
        val a = main()
        click(a, R.id.add)
        val t = next(a, timein::class.java)
        click(t, R.id.time_back)
        next(t, MainActivity::class.java)
        assertEquals(0, times.queryAll().size)
    }

    @Test
    fun singleTimeCheckActsOnTheStartPage() {
        val a = main()
        click(a, R.id.add)
        val t = next(a, timein::class.java)
        val start = picker(t, start_time::class.java)
        val opened = listOf(start.hour, start.minute)
        // Moves to the end page first, to show that single-time mode returns to page 0.
        t.findViewById<ViewPager>(R.id.time_Set).currentItem = 1
        // Single-time mode hides the tabs, zeroes the start picker and stores a starttime at 00:00
        // in "timeval". Turning it off restores the tabs and the picker values the screen opened
        // with.
        click(t, R.id.time_check)
        assertEquals(View.INVISIBLE, t.findViewById<TabLayout>(R.id.tab_lay).visibility)
        assertEquals(0, t.findViewById<ViewPager>(R.id.time_Set).currentItem)
        assertEquals(listOf(0, 0), listOf(start.hour, start.minute))
        assertTrue(day(prefs("timeval").getLong("starttime", 0)).endsWith(" 00:00"))
        click(t, R.id.time_check)
        assertEquals(View.VISIBLE, t.findViewById<TabLayout>(R.id.tab_lay).visibility)
        assertEquals(opened, listOf(start.hour, start.minute))
        // In single-time mode the start picker holds a duration, so 2:30 is saved as 150 minutes
        // with an empty interval.
        click(t, R.id.time_check)
        start.hour = 2
        start.minute = 30
        click(t, R.id.time_done)
        val saved = times.queryAll().single()
        assertEquals(listOf(150L, ""), listOf(saved.time, saved.timeinterval))
    }

    @Test
    fun editKeepsTheRecordsValuesAndCoefficient() {
        prefs().edit().putBoolean("ratio", true).commit()
        // Inserted directly to carry coefficient 1.5 and a 90-minute interval; editing only the
        // subject must keep everything else.
        times.insert(UserInfo(date = at("2026-03-05 08:00"), subjects = "old", timeinterval = "08:00-09:30", time = 90, position1 = 1.5f))
        val a = main()
        menu(a, R.id.time_list, 0, "修改")
        val t = next(a, timein::class.java)
        assertEquals("修改工作时间", t.findViewById<TextView>(R.id.time_title).text)
        assertEquals("old", t.findViewById<EditText>(R.id.Subject_t).text.toString())
        assertEquals("1.5", t.findViewById<EditText>(R.id.time_num).text.toString())
        t.findViewById<EditText>(R.id.Subject_t).setText("new")
        click(t, R.id.time_done)
        next(t, MainActivity::class.java)
        assertEquals("数据已更新！！", toast())
        val saved = times.queryAll().single()
        assertEquals(listOf("new", 90L, "08:00-09:30", 1.5f, at("2026-03-05 08:00")), listOf(saved.subjects, saved.time, saved.timeinterval, saved.position1, saved.date))
    }

    @Test
    fun scrollingPastMidnightMovesTheRecordsDay() {
        // Turning the hour across midnight moves the date label: from 23 to 0 it goes forward a
        // day, and from 0 to 23 back a day.
        for ((date, hour, moved) in listOf(Triple("2026-03-05 23:00", 0, "2026-03-06"), Triple("2026-03-05 00:30", 23, "2026-03-04"))) {
            times.deleteAll()
            addTime(date, 30)
            val a = main()
            menu(a, R.id.time_list, 0, "修改")
            val t = next(a, timein::class.java)
            picker(t, start_time::class.java).hour = hour
            assertEquals(moved, page(t, start_time::class.java).findViewById<TextView>(R.id.end_day).text.toString())
        }
    }

    @Test
    fun deleteRemovesTheLongPressedRecord() {
        addTime("2026-03-01 08:00", 60, "a")
        addTime("2026-03-05 08:00", 90, "b")
        val a = main()
        // Rows are in ascending date order, so index 1 is "b".
        menu(a, R.id.time_list, 1, "删除")
        press(BUTTON_POSITIVE)
        assertEquals(listOf("a"), remarks(a))
        assertEquals(listOf("a"), times.queryAll().map { it.remark })
    }

    @Test
    fun tappingARowShowsItsRemark() {
        addTime("2026-03-01 08:00", 60, "a")
        addTime("2026-03-05 08:00", 90, "")
        val a = main()
        tap(a, R.id.time_list, 0)
        assertEquals("备注信息是：a", toast())
        // The second record's remark is empty, and the latest toast still carries "a".
        tap(a, R.id.time_list, 1)
        assertEquals("备注信息是：a", toast())
    }

    @Test
    fun timerHandsItsStartToTimein() {
        val a = main()
        click(a, R.id.play)
        // Play stores its start in milliseconds under time_out. Stop passes that same value on as
        // starttime in "timeval" and stores 0 for time_out.
        val started = prefs().getLong("time_out", 0)
        assertTrue(started > 0)
        assertEquals(View.VISIBLE, a.findViewById<ImageView>(R.id.stop).visibility)
        click(a, R.id.stop)
        next(a, timein::class.java)
        assertEquals(started, prefs("timeval").getLong("starttime", 0))
        assertEquals(0, prefs().getLong("time_out", 1))
    }

    @Test
    fun searchShowsWholeDaysAndItsRowsActOnThem() {
        // Records at 00:00 on 1 March and 23:59 on 3 March sit on the range's edges. Both count,
        // giving 60 + 30 = 90 minutes.
        addTime("2026-03-01 00:00", 60, "a")
        addTime("2026-03-03 23:59", 30, "c")
        addTime("2026-03-05 08:00", 90, "b")
        val a = main()
        val d = search(a, intArrayOf(2026, 2, 1), intArrayOf(2026, 2, 3))
        // Reopening the start field and confirming without a new pick keeps 1 March.
        click(d.findViewById<EditText>(R.id.find_start))
        press(BUTTON_POSITIVE)
        press(BUTTON_POSITIVE, d)
        assertEquals("在2026-03-01至2026-03-03：\n2次共1小时30分！", headerText(a, R.id.time_list))
        // In the search results row 1 is "c", and row 0, deleted next, is "a".
        tap(a, R.id.time_list, 1)
        assertEquals("备注信息是：c", toast())
        menu(a, R.id.time_list, 0, "删除")
        press(BUTTON_POSITIVE)
        assertEquals(listOf("c", "b"), times.queryAll().map { it.remark })
        // Leaving search through back restores the monthly March view, 30 + 90 = 120 minutes, and
        // shows the search icon again.
        assertEquals(View.VISIBLE, a.findViewById<ImageView>(R.id.back).visibility)
        click(a, R.id.back)
        assertEquals(View.VISIBLE, a.findViewById<ImageView>(R.id.search).visibility)
        assertEquals("2026年3月：\n2次共2小时0分！", headerText(a, R.id.time_list))
    }

    @Test
    fun switchingTabsLeavesASearch() {
        addTime("2026-03-01 08:00", 60, "a")
        addTime("2026-03-05 08:00", 90, "b")
        val a = main()
        // A one-day search shows only "a"; changing tabs and coming back shows the whole period
        // again.
        press(BUTTON_POSITIVE, search(a, intArrayOf(2026, 2, 1), intArrayOf(2026, 2, 1)))
        assertEquals(listOf("a"), remarks(a))
        click(a, R.id.navigation_dashboard)
        assertEquals(1, a.findViewById<ViewPager>(R.id.view_pager).currentItem)
        click(a, R.id.navigation_home)
        assertEquals(listOf("a", "b"), remarks(a))
        assertEquals(View.VISIBLE, a.findViewById<ImageView>(R.id.search).visibility)
    }

    @Test
    fun searchWithoutDatesAsksForThem() {
        val a = main()
        // With only a start date the search is refused, and the back icon stays hidden.
        press(BUTTON_POSITIVE, search(a, intArrayOf(2026, 2, 1), null))
        assertEquals("请输入查询日期段！！", toast())
        assertEquals(View.GONE, a.findViewById<ImageView>(R.id.back).visibility)
    }

    @Test
    fun searchDialogSumsWorkAndRatioTimeFromTheSettings() {
        addTime("2026-03-01 08:00", 90, ratio = 1.5f)
        addTime("2026-03-02 08:00", 30, ratio = 0f)
        val a = main()
        // Base 480 and ratio time 60 are written after the activity has started, and the expected
        // totals depend on them, so the search reads them after start.
        prefs().edit().putBoolean("ratio", true).putInt("time", 480).putInt("ratiotime", 60).commit()
        // No dates are picked, so the totals cover every record.
        val d = search(a, null, null)
        click(d.findViewById<TextView>(R.id.all_time))
        assertEquals("工作时间：10小时0分", d.findViewById<TextView>(R.id.all_time).text.toString())
        val ratio = d.findViewById<TextView>(R.id.all_ratio)
        assertEquals(View.VISIBLE, ratio.visibility)
        click(ratio)
        assertEquals("加成时间：3小时45分", ratio.text.toString())
    }

    @Test
    fun recordsThatShareADateAreListedOnce() {
        // Eight records on three dates, each listed once: 3 × 10 + 2 × 20 + 3 × 30 = 160 minutes,
        // shown as 2 h 40.
        for (r in listOf("a", "b", "c")) addTime("2026-03-01 08:00", 10, r)
        for (r in listOf("d", "e")) addTime("2026-03-02 08:00", 20, r)
        for (r in listOf("f", "g", "h")) addTime("2026-03-03 08:00", 30, r)
        val a = main()
        assertEquals("2026年3月：\n8次共2小时40分！", headerText(a, R.id.time_list))
        assertEquals(listOf("a", "b", "c", "d", "e", "f", "g", "h"), remarks(a))
    }

    /**
     * Clears the records, sets the pay day, adds one-minute records, and returns the header of a
     * new start, which opens on the newest record's period.
     */
    private fun window(setday: Int, vararg dates: String): String {
        times.deleteAll()
        prefs().edit().putInt("setday", setday).commit()
        for (d in dates) addTime(d, 1)
        return headerText(main(), R.id.time_list)
    }

    @Test
    fun payPeriodEndsOnTheSetDay() {
        // The period runs 26 February to 25 March, so 25 February 23:59 is out and the other two
        // records are in.
        assertEquals("2026年3月：\n2次共0小时2分！", window(25, "2026-02-25 23:59", "2026-02-26 00:00", "2026-03-25 23:59"))
    }

    @Test
    fun payPeriodAfterTheSetDayBelongsToTheNextMonth() {
        // 26 March falls after day 25 and opens the April period, which is the newest; 25 March
        // stays in March.
        assertEquals("2026年4月：\n1次共0小时1分！", window(25, "2026-03-25 23:59", "2026-03-26 00:00"))
    }

    @Test
    fun payDayPastTheMonthEndStopsAtIt() {
        // February has 28 days, so set day 31 gives a February period of 1 to 28 February, leaving
        // 31 January out. With set day 30, March runs 1 to 30 March, so 28 February 23:59 is out.
        assertEquals("2026年2月：\n2次共0小时2分！", window(31, "2026-01-31 12:00", "2026-02-01 00:00", "2026-02-28 23:59"))
        assertEquals("2026年3月：\n2次共0小时2分！", window(30, "2026-02-28 23:59", "2026-03-01 00:00", "2026-03-30 23:59"))
    }

    @Test
    fun payPeriodCrossesTheNewYear() {
        // 26 December 2026 begins the January 2027 period, while 25 December stays in December.
        assertEquals("2027年1月：\n2次共0小时2分！", window(25, "2026-12-25 23:59", "2026-12-26 00:00", "2027-01-02 08:00"))
    }

    @Test
    fun yearlyWindowRunsFromTheDayAfterTheSetDay() {
        prefs().edit().putInt("setday", 25).commit()
        for (d in listOf("2025-12-25 23:59", "2025-12-26 00:00", "2026-12-25 23:59")) addTime(d, 1)
        val a = main()
        // Year 2026 runs from 26 December 2025 to 25 December 2026, so the first record is out and
        // the other two are in.
        click(a, R.id.year_month1)
        assertEquals("2026年：\n2次共0小时2分！", headerText(a, R.id.time_list))
    }

    @Test
    fun yearlyWindowHoldsTheNewestRecordAfterTheSetDayInDecember() {
        prefs().edit().putInt("setday", 25).commit()
        for (d in listOf("2026-03-01 08:00", "2026-12-28 08:00")) addTime(d, 1)
        val a = main()
        // 28 December 2026 comes after day 25, so it belongs to 2027, the newest year, which the
        // view opens on.
        click(a, R.id.year_month1)
        assertEquals("2027年：\n1次共0小时1分！", headerText(a, R.id.time_list))
    }
}
