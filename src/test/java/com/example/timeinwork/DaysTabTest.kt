/*
 * Tests of the days tab and the dayin screen. They cover the list of trips for one year with its
 * header count, swipes that change the year, adding, editing and deleting trips, the play and stop
 * timer, and the date search. Trips are seeded with addDays and work times with addTime. Each test
 * opens the tab through the bottom navigation, then checks the header text, the remarks the list
 * shows and the rows stored in dateDBHelper.
 */
package com.example.timeinwork

import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import android.widget.CalendarView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.example.timeinwork.adapter.dateInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DaysTabTest : AppTest() {
    /**
     * The title check makes sure the navigation click switched tabs before the test goes on.
     */
    private fun daysTab(a: MainActivity = main()): MainActivity {
        click(a, R.id.navigation_dashboard)
        assertEquals("天数", a.findViewById<TextView>(R.id.Title).text)
        return a
    }
    private fun remarks(a: MainActivity) = rows<dateInfo>(a, R.id.day_list).map { it.remark }
    /**
     * Finds the page fragment of the given class in dayin and takes its date_pick calendar; first
     * throws if no such fragment is attached.
     */
    private fun calendar(d: dayin, cls: Class<*>): CalendarView =
        d.supportFragmentManager.fragments.first { cls.isInstance(it) }.requireView().findViewById(R.id.date_pick)

    @Test
    fun dayListShowsTheYearAndSwipesChangeIt() {
        // The year shown holds "a", which starts 2025-12-26, together with "b": 2 trips and 2 + 3
        // = 5 days. So the year does not begin on January 1, since 26 December comes after the
        // default set day 25. "old" alone falls in 2025.
        addDays("2025-03-01", "2025-03-02", 2, "old")
        addDays("2025-12-26", "2025-12-27", 2, "a")
        addDays("2026-03-01", "2026-03-03", 3, "b")
        val a = daysTab()
        assertEquals("2026年共在外：\n2次共5天！", headerText(a, R.id.day_list))
        assertEquals(listOf("a", "b"), remarks(a))
        // A left-to-right stroke goes back one year. The top-to-bottom pull returns to the newest
        // year, and a right-to-left stroke undoes a step back.
        swipe(a, R.id.day_list, 100f, 300f, 400f, 310f)
        assertEquals("2025年共在外：\n1次共2天！", headerText(a, R.id.day_list))
        swipe(a, R.id.day_list, 100f, 100f, 110f, 400f)
        assertEquals("2026年共在外：\n2次共5天！", headerText(a, R.id.day_list))
        swipe(a, R.id.day_list, 100f, 300f, 400f, 310f)
        swipe(a, R.id.day_list, 400f, 300f, 100f, 310f)
        assertEquals("2026年共在外：\n2次共5天！", headerText(a, R.id.day_list))
    }

    @Test
    fun swipeWorksWhenTheListIsScrolled() {
        addDays("2025-03-01", "2025-03-02", 2, "old")
        // Thirty one-day trips make the list taller than the 1200-pixel layout, so it can scroll.
        for (i in 1..30) addDays("2026-03-%02d".format(i), "2026-03-%02d".format(i), 1)
        val a = daysTab()
        // A swipe on the scrolled list must still go back a year, leaving only "old".
        laidOut(a, R.id.day_list).setSelection(20)
        assertTrue(laidOut(a, R.id.day_list).firstVisiblePosition > 0)
        swipe(a, R.id.day_list, 100f, 300f, 400f, 310f)
        assertEquals(listOf("old"), remarks(a))
    }

    @Test
    fun newestTripInDecemberAfterTheSetDayIsListed() {
        // "b" starts 28 December 2026, after set day 25, so it counts in 2027. The tab opens on
        // that newest year, showing just its 3 days.
        addDays("2026-03-01", "2026-03-02", 2, "a")
        addDays("2026-12-28", "2026-12-30", 3, "b")
        assertEquals("2027年共在外：\n1次共3天！", headerText(daysTab(), R.id.day_list))
    }

    @Test
    fun addCountsTheDaysAndSumsTheTimeInside() {
        // Only work times inside 1 to 3 March are summed: 60 + 30 = 90 minutes. The 7 minutes just
        // before the range and the 5 just after are left out.
        addTime("2026-02-28 23:59", 7)
        addTime("2026-03-01 00:00", 60)
        addTime("2026-03-03 23:00", 30)
        addTime("2026-03-04 00:00", 5)
        val d = next(daysTab().also { click(it, R.id.add) }, dayin::class.java)
        // Month 2 is March. Start 1 March and end 3 March give 3 days, counting both ends.
        pickDate(calendar(d, start_day::class.java), 2026, 2, 1)
        pickDate(calendar(d, end_day::class.java), 2026, 2, 3)
        d.findViewById<EditText>(R.id.work_w).setText("trip")
        d.findViewById<EditText>(R.id.remark_w).setText("note")
        click(d, R.id.day_done)
        val back = next(d, MainActivity::class.java)
        assertEquals("数据已保存！！", toast())
        assertEquals("天数", back.findViewById<TextView>(R.id.Title).text)
        val saved = days.queryAll().single()
        assertEquals(listOf(3L, 90L, "trip", "note", at("2026-03-01 00:00")), listOf(saved.day, saved.time, saved.subjects, saved.remark, saved.startdate))
        assertEquals(listOf("note"), remarks(back))
    }

    @Test
    fun backFromAddReturnsToTheDaysTab() {
        val d = next(daysTab().also { click(it, R.id.add) }, dayin::class.java)
        click(d, R.id.day_back)
        val back = next(d, MainActivity::class.java)
        assertEquals("天数", back.findViewById<TextView>(R.id.Title).text)
        assertEquals(0, days.queryAll().size)
    }

    @Test
    fun editDeleteAndRemarkActOnTheirRow() {
        addDays("2026-03-01", "2026-03-03", 3, "a")
        addDays("2026-03-05", "2026-03-05", 1, "")
        // Declared var because saving an edit brings up a new MainActivity.
        var a = daysTab()
        tap(a, R.id.day_list, 0)
        assertEquals("备注信息是：a", toast())
        menu(a, R.id.day_list, 0, "修改")
        val d = next(a, dayin::class.java)
        assertEquals("修改在外工作天数", d.findViewById<TextView>(R.id.day_title).text)
        assertEquals("a", d.findViewById<EditText>(R.id.remark_w).text.toString())
        d.findViewById<EditText>(R.id.remark_w).setText("edited")
        click(d, R.id.day_done)
        a = next(d, MainActivity::class.java)
        assertEquals("数据已更新！！", toast())
        assertEquals(listOf("edited", ""), remarks(a))
        // Changing only the remark keeps the stored day count of 3.
        assertEquals(3L, days.queryAll().first().day)
        menu(a, R.id.day_list, 1, "删除")
        press(BUTTON_POSITIVE)
        assertEquals(listOf("edited"), remarks(a))
        assertEquals(listOf("edited"), days.queryAll().map { it.remark })
    }

    @Test
    fun dayTimerHandsItsStartDateToDayin() {
        val a = daysTab()
        click(a, R.id.play)
        // Play stores its start, in milliseconds, under start_out in the "set" preferences.
        val started = prefs().getLong("start_out", 0)
        assertTrue(started > 0)
        assertEquals(View.VISIBLE, a.findViewById<ImageView>(R.id.stop).visibility)
        click(a, R.id.stop)
        next(a, dayin::class.java)
        // Stop hands dayin the start's day at 00:00 under startdate in "timeval", then stores 0
        // for start_out. Reading with default 1 shows the key holds 0 rather than being removed.
        assertEquals(day(started).substring(0, 10) + " 00:00", day(prefs("timeval").getLong("startdate", 0)))
        assertEquals(0, prefs().getLong("start_out", 1))
    }

    @Test
    fun daySearchFiltersTheListAndTotalsTheDays() {
        addDays("2026-03-01", "2026-03-02", 2, "a")
        addDays("2026-03-05", "2026-03-07", 3, "b")
        val a = daysTab()
        // Searches 1 to 3 March in the days tab, where no ratio total is shown.
        val d = search(a, intArrayOf(2026, 2, 1), intArrayOf(2026, 2, 3))
        assertEquals(View.GONE, d.findViewById<TextView>(R.id.all_ratio).visibility)
        click(d.findViewById<TextView>(R.id.all_time))
        // The dialog's total is 5, the days of both trips. The confirmed header counts only "a",
        // whose start lies inside the range.
        assertEquals("一共在外工作了5天！", d.findViewById<TextView>(R.id.all_time).text.toString())
        press(BUTTON_POSITIVE, d)
        assertEquals("从2026-03-01到2026-03-03共在外：\n1次共2天！", headerText(a, R.id.day_list))
        assertEquals(listOf("a"), remarks(a))
    }

    @Test
    fun tripsThatShareAStartDayAreListedOnce() {
        // Eight trips over three start days. Each must appear once, in insertion order, with 8
        // trips and 8 days in the header.
        for (r in listOf("a", "b", "c")) addDays("2026-03-01", "2026-03-01", 1, r)
        for (r in listOf("d", "e")) addDays("2026-03-02", "2026-03-02", 1, r)
        for (r in listOf("f", "g", "h")) addDays("2026-03-03", "2026-03-03", 1, r)
        val a = daysTab()
        assertEquals("2026年共在外：\n8次共8天！", headerText(a, R.id.day_list))
        assertEquals(listOf("a", "b", "c", "d", "e", "f", "g", "h"), remarks(a))
    }
}
