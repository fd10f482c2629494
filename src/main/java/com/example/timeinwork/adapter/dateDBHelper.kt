/*
 * Stores dateInfo records in one SQLite table through Anko's ManagedSQLiteOpenHelper, whose use
 * block opens the database for each operation. getInstance hands out a single shared helper.
 * onCreate builds the table and then runs the upgrade step, so new and upgraded databases end with
 * the same columns. Insert, update, query and delete build their SQL from record fields or from a
 * where clause supplied by the caller.
 */
package com.example.timeinwork.adapter

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log

import org.jetbrains.anko.db.ManagedSQLiteOpenHelper

class dateDBHelper(var context: Context, private var DB_VERSION: Int = CURRENT_VERSION)
    : ManagedSQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
    companion object {
        private val TAG = "dateDBHelper"
        var DB_NAME = "date.db"
        var TABLE_NAME = "date_info"
        var CURRENT_VERSION = 2


        /**
         * The first call fixes the instance, and later calls return it and ignore their version
         * argument. A version of 0 or below falls back to CURRENT_VERSION. The helper keeps the
         * application context rather than the caller's context.
         */
        private var instance: dateDBHelper? = null
        @Synchronized
        fun getInstance(ctx: Context, version: Int = 0): dateDBHelper {
            if (instance == null) {
                instance = if (version > 0) {
                    dateDBHelper(ctx.applicationContext, version)
                } else {
                    dateDBHelper(ctx.applicationContext)
                }
            }
            return instance!!
        }
    }

    /**
     * Adds phone and password to a table from before version 2; onCreate runs it too, so
     * queryByPhone finds both on new and upgraded tables.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        Log.d(TAG, "onUpgrade oldVersion=$oldVersion, newVersion=$newVersion")
        //版本大于1时在表中增加phone和password列
        if (oldVersion < 2 && newVersion > 1) {
            val alter_sql = "ALTER TABLE $TABLE_NAME ADD COLUMN phone VARCHAR;"
            Log.d(TAG, "alter_sql:$alter_sql")
            db.execSQL(alter_sql)
            val alter_sql2 = "ALTER TABLE $TABLE_NAME ADD COLUMN password VARCHAR;"
            Log.d(TAG, "alter_sql:$alter_sql2")
            db.execSQL(alter_sql2)
        }
    }

    override fun onCreate(db: SQLiteDatabase) {
        Log.d(TAG, "onCreate")
        // Any existing table is dropped first, so the CREATE's IF NOT EXISTS never finds a table
        // already there.
        val drop_sql = "DROP TABLE IF EXISTS $TABLE_NAME;"
        Log.d(TAG, "drop_sql:$drop_sql")
        db.execSQL(drop_sql)
        val sql = "CREATE TABLE IF NOT EXISTS $TABLE_NAME (" +
                "_id INTEGER PRIMARY KEY  AUTOINCREMENT NOT NULL," +
                "startdate LONG NOT NULL," +
                "subjects VARCHAR," +
                "enddate LONG NOT NULL," +
                "day LONG NOT NULL,"+
                "remark VARCHAR," +
                "time LONG," +
                "position1 INTERGER" +
                ");"
        Log.d(TAG, "create_sql:$sql")
        db.execSQL(sql)
        // Passing 1 as the old version makes onUpgrade add phone and password whenever DB_VERSION
        // is 2 or more, for example with the default of 2.
        onUpgrade(db, 1, DB_VERSION)
    }

    fun delete(condition: String) =
            use {
                delete(TABLE_NAME, condition, null)
            }

    fun insert(info: dateInfo): Long {
        return insert(mutableListOf(info))
    }

    /**
     * Each item is inserted in its own use call, and the method stops at the first failure and
     * returns -1. Rows inserted before that failure stay in the table. An empty list returns -1
     * without touching the database.
     */
    fun insert(infoArray: MutableList<dateInfo>): Long {
        var result: Long = -1
        infoArray.forEach {
            val values = ContentValues().apply {
                put("startdate", it.startdate)
                put("subjects", it.subjects)
                put("enddate", it.enddate)
                put("day", it.day)
                put("remark", it.remark)
                put("time", it.time)
                put("position1", it.position1)
            }
            result = use {
                insert(TABLE_NAME, "", values)
            }
            if (result == -1L) return result
        }
        return result
    }

    @JvmOverloads
    fun update(info: dateInfo, condition: String = "rowid=${info.rowid}"): Int =
            ContentValues().apply {
                put("startdate", info.startdate)
                put("subjects", info.subjects)
                put("enddate", info.enddate)
                put("day", info.day)
                put("remark", info.remark)
                put("time", info.time)
                put("position1", info.position1)
            }.let {
                return use {
                    update(TABLE_NAME, it, condition, null)
                }
            }
    fun query(condition: String): MutableList<dateInfo> {
        // The select column order sets the cursor indexes 0 to 8 read below, and condition goes
        // into the where clause as written.
        val sql = "select rowid,_id,startdate,subjects,enddate,day,remark,time,position1 from $TABLE_NAME where $condition;"
        Log.d(TAG, "query sql: $sql")
        val infoArray = mutableListOf<dateInfo>()
        return use {
            rawQuery(sql, null).let {
                // moveToFirst is false on an empty result, so an empty list is returned.
                if (it.moveToFirst()){
                    do {
                        val allInfo = dateInfo()
                        allInfo.rowid = it.getLong(0)
                        allInfo.xuhao = it.getInt(1)
                        allInfo.startdate = it.getLong(2)
                        allInfo.subjects = it.getString(3)
                        allInfo.enddate = it.getLong(4)
                        allInfo.day = it.getLong(5)
                        allInfo.remark = it.getString(6)
                        allInfo.time = it.getLong(7)
                        allInfo.position1 = it.getInt(8)
                        infoArray.add(allInfo)
                    } while(it.moveToNext())
                }
                it.close()
            }
            infoArray
        }
    }

    /**
     * 1=1 is true for every row, so all rows match.
     */
    fun queryAll() = query("1=1")
    /**
     * Single quotes are doubled to escape them, so a'b becomes 'a''b'. The first matching row is
     * returned, or a default dateInfo when nothing matches.
     */
    fun queryByPhone(phone: String) = query("phone='${phone.replace("'", "''")}'").run {
        if (size>0) get(0)
        else dateInfo()
    }
    fun deleteAll() = delete("1=1")


}
