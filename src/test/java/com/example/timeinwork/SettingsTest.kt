/*
 * Tests of the settings tab: the ratio and grade switches, the pay day and base-time dialogs with
 * their input checks, and the about text. They also cover backup and restore of both tables
 * through a file in the public Download directory. Dialogs are filled through fill, and results
 * are read back from toasts and the "set" preferences.
 */
package com.example.timeinwork

import android.Manifest
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import com.example.timeinwork.adapter.UserInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.nio.file.Paths

class SettingsTest : AppTest() {
    private fun settingsTab(a: MainActivity = main()): MainActivity {
        click(a, R.id.navigation_notifications)
        assertEquals("设置", a.findViewById<TextView>(R.id.Title).text)
        return a
    }
    /**
     * Text of the standard message view in the latest dialog.
     */
    private fun message() = dialog().findViewById<TextView>(android.R.id.message).text.toString()
    /**
     * Edits only the named fields of the latest dialog, leaving the rest as the dialog opened,
     * then presses its positive button.
     */
    private fun fill(vararg fields: Pair<Int, String>) {
        for ((id, text) in fields) dialog().findViewById<EditText>(id).setText(text)
        press(BUTTON_POSITIVE)
    }

    @Test
    fun switchesStoreRatioAndGrade() {
        addTime("2026-03-01 08:00", 60, "a")
        addTime("2026-03-05 08:00", 60, "b")
        val a = settingsTab()
        // Both switches write to preferences. A new MainActivity then lists newest first because
        // of grade, and ratio shows the ratio total in search and the coefficient row in timein.
        click(a, R.id.time_ratio)
        click(a, R.id.time_check)
        assertTrue(a.findViewById<Switch>(R.id.time_ratio).isChecked)
        assertEquals(listOf(true, true), listOf(prefs().getBoolean("ratio", false), prefs().getBoolean("grade", false)))
        val b = main()
        assertEquals(listOf("b", "a"), rows<UserInfo>(b, R.id.time_list).map { it.remark })
        click(b, R.id.search)
        assertEquals(View.VISIBLE, dialog().findViewById<TextView>(R.id.all_ratio).visibility)
        click(b, R.id.add)
        assertEquals(View.VISIBLE, next(b, timein::class.java).findViewById<LinearLayout>(R.id.time_ratio).visibility)
    }

    @Test
    fun payDayAcceptsOneTo31Only() {
        val a = settingsTab()
        click(a, R.id.set_Day)
        // An accepted value is stored under setday; 32, 0 and empty text are refused with a toast
        // and leave 31 in place.
        fill(R.id.setday to "31")
        assertEquals("设置成功", toast())
        assertEquals(31, prefs().getInt("setday", 0))
        for (wrong in listOf("32", "0", "")) {
            click(a, R.id.set_Day)
            // The dialog reopens showing the saved day.
            assertEquals("31", dialog().findViewById<EditText>(R.id.setday).text.toString())
            fill(R.id.setday to wrong)
            assertEquals("输入错误，请输入正确的日期！", toast())
            assertEquals(31, prefs().getInt("setday", 0))
        }
    }

    @Test
    fun baseAndRatioTimesAreCheckedBeforeSaving() {
        val a = settingsTab()
        click(a, R.id.set_Time)
        // Base 8 h 30 is stored as 8 × 60 + 30 = 510 minutes, and ratio 1 h 0 as 60.
        fill(R.id.basic_hour to "8", R.id.basic_minter to "30", R.id.ratio_hour to "1", R.id.ratio_minter to "0")
        assertEquals("设置成功", toast())
        assertEquals(listOf(510, 60), listOf(prefs().getInt("time", 0), prefs().getInt("ratiotime", 0)))
        click(a, R.id.set_Time)
        assertEquals("30", dialog().findViewById<EditText>(R.id.basic_minter).text.toString())
        // The dialog reopens with the saved values, so each following step changes one field.
        // Minute 60, a negative hour and empty text are all refused.
        fill(R.id.basic_minter to "60")
        assertEquals("输入错误，请输入正确的基础时长！", toast())
        click(a, R.id.set_Time)
        fill(R.id.basic_hour to "9", R.id.ratio_hour to "-1")
        assertEquals("输入错误，请输入正确的系数时长！", toast())
        click(a, R.id.set_Time)
        fill(R.id.ratio_minter to "60")
        assertEquals("输入错误，请输入正确的系数时长！", toast())
        click(a, R.id.set_Time)
        fill(R.id.ratio_minter to "")
        assertEquals("输入错误，请输入正确的系数时长！", toast())
        click(a, R.id.set_Time)
        fill(R.id.basic_hour to "")
        assertEquals("输入错误，请输入正确的基础时长！", toast())
        // None of the refused inputs changed the stored 510 and 60.
        assertEquals(listOf(510, 60), listOf(prefs().getInt("time", 0), prefs().getInt("ratiotime", 0)))
    }

    @Test
    fun aboutShowsTheVersion() {
        click(settingsTab(), R.id.about)
        assertTrue(message().startsWith("关于软件版本号：V3.1"))
    }

    @Test
    fun backupWithoutPermissionSaysSo() {
        // No storage permission is granted here, so backup only shows the message.
        click(settingsTab(), R.id.back_up)
        assertEquals("您还没有开启软件存储权限，要使用此功能请开启软件存储权限！！", message())
    }

    @Test
    fun backupThenRestoreReplacesBothTables() {
        // Points the public directory at a path, creates its Download folder, and grants the write
        // permission that backup checks for.
        ShadowEnvironment.setExternalStoragePublicDirectory(Paths.get("/storage/emulated/0"))
        File("/storage/emulated/0/Download").mkdirs()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Remarks containing commas check that a field's comma survives the round trip through the
        // file.
        addTime("2026-03-01 08:00", 90, "t,u", 1.5f)
        addDays("2026-03-01", "2026-03-03", 3, "d,e")
        val a = settingsTab()
        click(a, R.id.back_up)
        click(dialog().findViewById<TextView>(R.id.back))
        // The toast names the file; stripping its fixed prefix and suffix leaves the path.
        val file = File(toast()!!.removePrefix("数据已备份到").removeSuffix("！"))
        try {
            // One line per row: one work time and one trip.
            assertEquals(2, file.readLines().size)
            // Different rows replace the backed-up ones, so the restore must remove them.
            times.deleteAll()
            addTime("2026-04-01 08:00", 10, "x")
            days.deleteAll()
            addDays("2026-04-01", "2026-04-01", 1, "y")
            click(a, R.id.back_up)
            click(dialog().findViewById<TextView>(R.id.recover))
            // Picks the file by its path in the list; the neutral button imports it.
            choose(file.path)
            press(BUTTON_NEUTRAL)
            assertEquals("导入数据成功！", toast())
            val t = times.queryAll().single()
            assertEquals(listOf(at("2026-03-01 08:00"), 90L, "t,u", 1.5f, "08:00-09:00"), listOf(t.date, t.time, t.remark, t.position1, t.timeinterval))
            val d = days.queryAll().single()
            assertEquals(listOf(at("2026-03-01 00:00"), at("2026-03-03 23:59"), 3L, "d,e", "w"), listOf(d.startdate, d.enddate, d.day, d.remark, d.subjects))
        } finally {
            // Deleted so that later tests find no backup.
            file.delete()
        }
    }

    @Test
    fun restoreWithNoBackupsChangesNothing() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        addTime("2026-03-01 08:00", 90, "t")
        val a = settingsTab()
        click(a, R.id.back_up)
        click(dialog().findViewById<TextView>(R.id.recover))
        press(BUTTON_NEUTRAL)
        assertEquals(listOf("t"), times.queryAll().map { it.remark })
    }
}
