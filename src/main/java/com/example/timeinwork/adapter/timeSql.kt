/*
 * Stores work-time records in a single SQLite table through Anko's ManagedSQLiteOpenHelper.
 * getInstance keeps one helper per process, built on the application context. The insert, update,
 * delete and query methods turn timeshow objects into ContentValues or rows and back, and each
 * runs its database work inside a use block. Callers pass raw WHERE-clause text as the condition,
 * and deleteAll and queryAll pass 1=1 to match every row.
 */
package com.example.timeinwork.adapter

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log

import org.jetbrains.anko.db.ManagedSQLiteOpenHelper

/**
 * version defaults to CURRENT_VERSION and is handed to the superclass, which compares it with the
 * stored database version to decide whether onCreate or onUpgrade runs.
 */
class timeSql(var context: Context, version: Int = CURRENT_VERSION) : ManagedSQLiteOpenHelper(context, DB_NAME, null, version) {
    private var DB_VERSION: Int = 0

    init {
        this.DB_VERSION = version
    }

    companion object {

        private var instance: timeSql? = null
        private var TAG = "timeSql"
        var DB_NAME = "time.db"      //数据库名称
        var CURRENT_VERSION = 1              //数据库版本
        var TABLE_NAME = "time"
        @Synchronized
        fun getInstance(ctx: Context, version: Int = 0): timeSql {
            if (instance == null) {
                instance = if (version > 0)
                    timeSql(ctx.getApplicationContext(), version)
                else
                    timeSql(ctx.getApplicationContext())
            }
            return instance!!
        }
    }

    override fun onCreate(db: SQLiteDatabase) {
        Log.d(TAG, "onCreate")
        // Dropping before creating means onCreate always starts from an empty table.
        val drop_sql = "DROP TABLE IF EXISTS " + TABLE_NAME + ";"
        Log.d(TAG, "drop_sql:" + drop_sql)
        db.execSQL(drop_sql)
        val create_sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
                " (_id INTEGER PRIMARY KEY  AUTOINCREMENT NOT NULL," +
                "date LONG," +
                "timeinterval VARCHAR," +
                "subjects VARCHAR," +
                "time LONG," +
                "remarks VARCHAR);"
        Log.d(TAG, "create_sql:" + create_sql)
        db.execSQL(create_sql)
    }
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {

    }

    /**
     * Returns the number of rows the condition removed.
     */
    fun delete(condition: String): Int {
        var res = 0
        use {
            res = delete(TABLE_NAME, condition, null)
        }
        return res
    }

    fun insert(info: timeshow): Long {
        return insert(mutableListOf(info))
    }

    /**
     * Inserts one row per item and returns the last new row id. It stops at the first failed
     * insert and returns -1, and an empty list also returns -1 because no insert runs.
     */
    fun insert(infoArray: List<timeshow>): Long {
        var res = -1L
        for (info in infoArray) {
            var values = ContentValues()
            values.put("date", info.date)
            values.put("timeinterval", info.timeinterval)
            values.put("subjects", info.subjects)
            values.put("time", info.time)
            values.put("remarks", info.remark)
            use {
                res = insert(TABLE_NAME, "", values)
            }
            if (res == -1L) {
                return res
            }
        }
        return res
    }


    /**
     * By default only the row whose rowid equals info.rowid is changed, and the method returns the
     * number of rows updated.
     */
    fun update(info: timeshow, condition: String = "rowid=" + info.rowid): Int {
        var res = 0
        var values = ContentValues()
        values.put("date", info.date)
        values.put("timeinterval", info.timeinterval)
        values.put("subjects", info.subjects)
        values.put("time", info.time)
        values.put("remarks", info.remark)
        use {
            res = update(TABLE_NAME, values, condition, null)
        }
        return res
    }

    fun query(condition: String): List<timeshow> {
        var select_sql =
            "select rowid,date,timeinterval,subjects,time,remarks from " + TABLE_NAME +
                    " where " + condition + ";"
        Log.d(TAG, "query sql: " + select_sql)
        var infoArray = ArrayList<timeshow>()
        use {
            var cursor = rawQuery(select_sql, null)
            // Column indexes 0 to 5 follow the order of the select list, so changing that list
            // means changing these getters as well.
            if (cursor.moveToFirst()) {
                do {
                    var info = timeshow()
                    info.rowid = cursor.getLong(0)
                    info.date = cursor.getLong(1)
                    info.timeinterval = cursor.getString(2)
                    info.subjects = cursor.getString(3)
                    info.time = cursor.getLong(4)
                    info.remark = cursor.getString(5)
                    infoArray.add(info)
                } while (!cursor.isLast && cursor.moveToNext())
            }
            cursor.close()
        }
        // A query that matches nothing yields an empty list, not null.
        return infoArray
    }

    fun deleteAll(): Int {
        return delete("1=1")
    }

    fun queryAll(): List<timeshow> {
        return query("1=1")
    }
}
