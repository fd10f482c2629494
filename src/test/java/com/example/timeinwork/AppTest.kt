/*
 * Base for Robolectric tests that use the app as a user does. Before each test it clears the
 * static instance of each database helper, so the first getInstance call binds a helper to that
 * test's application. Tests then seed rows through addTime and addDays, start MainActivity, and
 * follow each started intent with next. They act on views, dialogs, swipes and context menus, and
 * every action idles the main looper so posted work has run before the test asserts.
 */
package com.example.timeinwork

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.Dialog
import android.content.DialogInterface
import android.content.SharedPreferences
import android.view.MotionEvent
import android.view.View
import android.widget.CalendarView
import android.widget.EditText
import android.widget.HeaderViewListAdapter
import android.widget.ListView
import android.widget.TextView
import com.example.timeinwork.adapter.Sqlite
import com.example.timeinwork.adapter.UserDBHelper
import com.example.timeinwork.adapter.UserInfo
import com.example.timeinwork.adapter.dateDBHelper
import com.example.timeinwork.adapter.dateInfo
import com.example.timeinwork.adapter.timeSql
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat

/** Drives the app as a user does: activities from their intents, clicks on views, dialogs, menus. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * Read on every access rather than stored, so it always names the current test's application.
     */
    val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Each access goes through getInstance, so after freshHelpers the first call builds a helper
     * for this test and later calls return that same one.
     */
    val times: UserDBHelper get() = UserDBHelper.getInstance(app)
    val days: dateDBHelper get() = dateDBHelper.getInstance(app)

    /** The helpers' singletons outlive a test's application and database files. */
    @Before
    fun freshHelpers() {
        // Nulls the private static field named instance in all four classes by reflection; a class
        // without that field makes getDeclaredField throw, and every test fails here.
        for (c in listOf(UserDBHelper::class.java, dateDBHelper::class.java, timeSql::class.java, Sqlite::class.java))
            c.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    fun prefs(name: String = "set"): SharedPreferences = app.getSharedPreferences(name, 0)
    /**
     * Parses minute-precision text in the default time zone. day is its inverse, so
     * day(at("2026-03-01 08:00")) gives back "2026-03-01 08:00". Text that does not match the
     * pattern throws ParseException.
     */
    fun at(text: String): Long = SimpleDateFormat("yyyy-MM-dd HH:mm").parse(text)!!.time
    fun day(millis: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm").format(millis)

    /**
     * Every record gets subject "s" and interval "08:00-09:00" whatever minutes says; ratio goes
     * into position1 and defaults to 0.
     */
    fun addTime(date: String, minutes: Long, remark: String = "", ratio: Float = 0f) =
        times.insert(UserInfo(date = at(date), subjects = "s", timeinterval = "08:00-09:00", time = minutes, remark = remark, position1 = ratio))

    /**
     * The trip runs from 00:00 of start to 23:59 of end, so addDays("2026-03-05", "2026-03-05", 1)
     * covers one whole day. count is stored as given, not worked out from the dates.
     */
    fun addDays(start: String, end: String, count: Long, remark: String = "") =
        days.insert(dateInfo(startdate = at("$start 00:00"), subjects = "w", enddate = at("$end 23:59"), day = count, remark = remark))

    fun main(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Pops the activity that from last started, checks its class, and builds that class from the
     * same intent so its extras reach it. If nothing was started, the call fails.
     */
    fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    fun idle() = ShadowLooper.idleMainLooper()
    fun click(view: View) { view.performClick(); idle() }
    fun click(a: Activity, id: Int) = click(a.findViewById<View>(id))
    /**
     * Null until a toast is shown; a later action that shows no toast leaves the earlier text in
     * place.
     */
    fun toast(): String? = ShadowToast.getTextOfLatestToast()
    fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    /**
     * Handles both framework and appcompat alert dialogs; any other dialog fails the cast.
     */
    fun press(which: Int, d: Dialog = dialog()) {
        if (d is AlertDialog) d.getButton(which).performClick()
        else (d as androidx.appcompat.app.AlertDialog).getButton(which).performClick()
        idle()
    }

    /** Taps the item titled [title] in the latest list dialog. */
    fun choose(title: String, d: Dialog = dialog()) {
        val lv = if (d is AlertDialog) d.listView else (d as androidx.appcompat.app.AlertDialog).listView
        // Matches on the item's toString, and no match makes first throw. The position doubles as
        // the item id.
        val i = (0 until lv.adapter.count).first { lv.adapter.getItem(it).toString() == title }
        lv.performItemClick(null, i, i.toLong())
        idle()
    }

    fun list(a: Activity, id: Int): ListView = a.findViewById(id)
    /**
     * Looks up the header view inside the list itself: time_length for the time list, date_length
     * for any other list.
     */
    fun headerText(a: Activity, id: Int): String = list(a, id).findViewById<TextView>(if (id == R.id.time_list) R.id.time_length else R.id.date_length).text.toString()

    /** The records the list shows, headers left out. */
    fun <T> rows(a: Activity, id: Int): List<T> {
        // The lists carry header views, so the adapter is a HeaderViewListAdapter. Its wrapped
        // adapter holds only records, so index 0 is the first record.
        val adapter = (list(a, id).adapter as HeaderViewListAdapter).wrappedAdapter
        @Suppress("UNCHECKED_CAST")
        return (0 until adapter.count).map { adapter.getItem(it) as T }
    }

    /**
     * A fixed 720 by 1200 layout gives the list child views for getChildAt and bounds for the
     * swipe coordinates to land in; without it the list has no children.
     */
    fun laidOut(a: Activity, id: Int): ListView = list(a, id).apply {
        measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY))
        layout(0, 0, 720, 1200)
    }

    /** A finger put down at (x0, y0) on the list and lifted at (x1, y1). */
    fun swipe(a: Activity, id: Int, x0: Float, y0: Float, x1: Float, y1: Float) {
        val lv = laidOut(a, id)
        // Sends only a down and an up 10 ms apart, with no move events. For example, 100,300 to
        // 400,310 is a mostly horizontal left-to-right stroke.
        lv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0))
        lv.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x1, y1, 0))
    }

    /** Long-presses the row of the [index]th record shown and picks [item] from its context menu. */
    fun menu(a: Activity, id: Int, index: Int, item: String) {
        val lv = laidOut(a, id)
        // Children cover only the visible rows, headers included, so the child is header count
        // plus index minus first visible position. With one header, index 21 and first visible 20,
        // that is child 2. The row must be on screen.
        lv.getChildAt(lv.headerViewsCount + index - lv.firstVisiblePosition).performLongClick()
        idle()
        choose(item)
    }

    /** Taps the row of the [index]th record shown. */
    fun tap(a: Activity, id: Int, index: Int) {
        val lv = list(a, id)
        // Item positions count headers but not scrolling, so no layout is needed here.
        lv.performItemClick(null, lv.headerViewsCount + index, 0)
        idle()
    }

    /** Opens the search dialog and picks the given dates (year, zero-based month, day) in its calendars. */
    fun search(a: MainActivity, from: IntArray?, to: IntArray?): Dialog {
        click(a, R.id.search)
        val d = dialog()
        // Each non-null date opens a date dialog over the search dialog, sets the day there and
        // confirms it. The search dialog stays open and is returned for the caller to confirm.
        for ((id, date) in listOf(R.id.find_start to from, R.id.find_end to to)) {
            if (date == null) continue
            click(d.findViewById<EditText>(id))
            pickDate(dialog().findViewById(R.id.date_pick), date[0], date[1], date[2])
            press(DialogInterface.BUTTON_POSITIVE)
        }
        return d
    }

    /** What a tap on a day of the calendar ends in: its date-change listener. */
    fun pickDate(calendar: CalendarView, year: Int, month: Int, dayOfMonth: Int) {
        // Reads CalendarView's private delegate and the listener the app set on it, then calls
        // that listener directly with the given values, so month 2 with day 1 means March 1. Fails
        // if no listener is set.
        val delegate = CalendarView::class.java.getDeclaredField("mDelegate").apply { isAccessible = true }.get(calendar)
        val field = delegate.javaClass.getDeclaredField("mOnDateChangeListener").apply { isAccessible = true }
        (field.get(delegate) as CalendarView.OnDateChangeListener).onSelectedDayChange(calendar, year, month, dayOfMonth)
    }
}
