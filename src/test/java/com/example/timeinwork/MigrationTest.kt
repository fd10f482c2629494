/*
 * Checks that starting MainActivity copies rows from the old text-column tables data and date into
 * the helpers' tables. The copy must happen only when those tables are empty, and only once. It
 * also checks that dateDBHelper's phone lookup works on both fresh and upgraded databases.
 */
package com.example.timeinwork

import com.example.timeinwork.adapter.Sqlite
import com.example.timeinwork.adapter.dateDBHelper
import org.junit.Assert.assertEquals
import org.junit.Test

class MigrationTest : AppTest() {
    private fun oldRows() {
        val db = Sqlite.getInstance(app).writableDatabase
        // The old schema stores dates and durations as text. "2:30" is expected to become 150
        // minutes and "1:05" 65 minutes, and the interval start 08:00 sets the record's time of
        // day.
        db.execSQL("create table data (id INTEGER PRIMARY KEY UNIQUE, date TEXT, timeinterval TEXT, subjects TEXT, time TEXT, remarks TEXT)")
        db.execSQL("create table date (id INTEGER PRIMARY KEY UNIQUE, startdate TEXT, endate TEXT, subjects TEXT, day_d TEXT, time_d TEXT, remarks TEXT)")
        db.execSQL("insert into data (date, timeinterval, subjects, time, remarks) values (?, ?, ?, ?, ?)", arrayOf("2026-03-01", "08:00-10:30", "old", "2:30", "r"))
        db.execSQL("insert into date (startdate, endate, subjects, day_d, time_d, remarks) values (?, ?, ?, ?, ?, ?)", arrayOf("2026-03-01", "2026-03-03", "trip", "3", "1:05", "q"))
    }

    @Test
    fun startCopiesOldRowsIntoEmptyTablesOnce() {
        oldRows()
        // The activity starts twice, yet single() demands exactly one copied row per table.
        main()
        main()
        val t = times.queryAll().single()
        assertEquals(listOf(at("2026-03-01 08:00"), "old", "08:00-10:30", 150L, "r"), listOf(t.date, t.subjects, t.timeinterval, t.time, t.remark))
        val d = days.queryAll().single()
        assertEquals(listOf(at("2026-03-01 00:00"), at("2026-03-03 00:00"), "trip", 3L, 65L, "q"), listOf(d.startdate, d.enddate, d.subjects, d.day, d.time, d.remark))
    }

    @Test
    fun oldRowsAreNotCopiedIntoTablesThatHaveRows() {
        oldRows()
        addTime("2026-04-01 08:00", 10, "new")
        addDays("2026-04-01", "2026-04-01", 1, "new")
        main()
        assertEquals(listOf("new"), times.queryAll().map { it.remark })
        assertEquals(listOf("new"), days.queryAll().map { it.remark })
    }

    @Test
    fun phoneColumnsComeWithNewAndUpgradedTables() {
        assertEquals(0L, times.queryByPhone("1").rowid)
        assertEquals(0L, days.queryByPhone("1").rowid)
        // Builds the days database at version 1, then opens it at versions 2 and 3. queryByPhone
        // must run on each, returning rowid 0 when nothing matches.
        app.deleteDatabase(dateDBHelper.DB_NAME)
        dateDBHelper(app, 1).writableDatabase.close()
        for (version in 2..3) assertEquals(0L, dateDBHelper(app, version).queryByPhone("1").rowid)
    }
}
