/*
 * Stores time records in the time_info table of user.db and maps them to and from UserInfo
 * objects. One helper is shared through getInstance, and each read or write runs inside Anko's use
 * block on that helper. Callers pass where clauses as SQL text, which query, update and delete put
 * into the statement unchanged.
 */
package com.example.timeinwork.adapter

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper

class UserDBHelper(
    var context: Context,
    private val DB_VERSION: Int = CURRENT_VERSION
) : ManagedSQLiteOpenHelper(context, DB_NAME, null, DB_VERSION){
    companion object {
        private var instance: UserDBHelper? = null
        private val TAG = "UserDBHelper"
        var DB_NAME = "user.db"
        var TABLE_NAME = "time_info"
        var CURRENT_VERSION = 2
        @Synchronized
        fun getInstance(ctx: Context, version: Int = 0): UserDBHelper {
            if (instance == null) {
                instance = if (version > 0) {
                    UserDBHelper(ctx.applicationContext, version)
                } else {
                    UserDBHelper(ctx.applicationContext)
                }
            }
            return instance!!
        }
    }
    override fun onCreate(db: SQLiteDatabase) {
        Log.d(TAG, "onCreate")
        // Dropping first means onCreate starts from an empty table even if an old one is left
        // over.
        val drop_sql = "DROP TABLE IF EXISTS " + TABLE_NAME + ";"
        Log.d(TAG, "drop_sql:" + drop_sql)
        db.execSQL(drop_sql)
        val create_sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (_id INTEGER PRIMARY KEY  AUTOINCREMENT NOT NULL," +
                "date LONG NOT NULL,subjects VARCHAR,timeinterval VARCHAR,time LONG NOT NULL,remark VARCHAR,position1 FLOAT);"
        Log.d(TAG, "create_sql:" + create_sql)
        db.execSQL(create_sql)
        // A new table gets the columns that upgrades add, so it matches an upgraded one.
        onUpgrade(db, 1, DB_VERSION)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        Log.d(TAG, "onUpgrade oldVersion=$oldVersion, newVersion=$newVersion")
        // Version 2 adds phone and password, so only a table from before it gets them.
        if (oldVersion < 2 && newVersion > 1) {
            val alter_sql1 = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN phone VARCHAR;"
            Log.d(TAG, "alter_sql:" + alter_sql1)
            db.execSQL(alter_sql1)
            val alter_sql2 = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN password VARCHAR;"
            Log.d(TAG, "alter_sql:" + alter_sql2)
            db.execSQL(alter_sql2)
        }
    }
    /**
     * Returns how many rows the where clause matched and removed, e.g. "_id=3" removes at most
     * one.
     */
    fun delete(condition: String):Int {
        var count = 0
        use {
            count = delete(TABLE_NAME, condition,null)
        }
        return count
    }
    fun insert(info: UserInfo): Long {
        return insert(mutableListOf<UserInfo>(info))
    }
    /**
     * Rows go in one at a time; the result is the last insert's row id, or -1 at the first
     * failure, with earlier rows kept. An empty list returns -1. With three items where the second
     * fails, the first stays stored and -1 comes back.
     */
    fun insert(infoArray: List<UserInfo>): Long {
        var result: Long = -1
        for (i in infoArray.indices) {
            val info = infoArray[i]
            val values = ContentValues()
            values.put("date", info.date)
            values.put("subjects", info.subjects)
            values.put("timeinterval", info.timeinterval)
            values.put("time",info.time)
            values.put("remark",info.remark)
            values.put("position1",info.position1)
            use {
                result = insert(TABLE_NAME, "", values)
            }
            if (result == -1L) {
                return result
            }
        }
        return result
    }
    @JvmOverloads
    fun update(info: UserInfo, condition: String = "rowid=" + info.rowid):Int {
        val values = ContentValues()
        values.put("date",info.date)
        values.put("subjects", info.subjects)
        values.put("timeinterval", info.timeinterval)
        values.put("time",info.time)
        values.put("remark",info.remark)
        values.put("position1",info.position1)
        var count = 0
        use {
            count = update(TABLE_NAME, values, condition,null)
        }
        return count
    }
    fun query(condition: String): List<UserInfo>{
        // The column order here fixes the cursor indices read below, from 0 for rowid to 7 for
        // position1.
        val sql = "select rowid,_id,date,subjects,timeinterval,time,remark,position1 from " + TABLE_NAME + " where " + condition + ";"
        Log.d(TAG, "query sql: $sql")
        val infoArray = ArrayList<UserInfo>()
        use{
            val cursor = rawQuery(sql,null)
            cursor.apply {
                // No matching rows leaves the list empty; the cursor is closed after all rows are
                // read.
                if(cursor.moveToFirst()){
                    do{
                        val info = UserInfo()
                        info.rowid = getLong(0)
                        info.xuhao = getInt(1)
                        info.date = getLong(2)
                        info.subjects = getString(3)
                        info.timeinterval = getString(4)
                        info.time = getLong(5)
                        info.remark = getString(6)
                        info.position1 = getFloat(7)
                        infoArray.add(info)
                    }while (cursor.moveToNext())
                }
                close()
            }
        }
        return infoArray
    }
    fun queryByPhone(phone: String): UserInfo {
        // sqlEscapeString quotes the phone so it is compared as a string literal. With no match a
        // blank UserInfo comes back, never null.
        val array = query("phone=" + DatabaseUtils.sqlEscapeString(phone))
        return if (array.size > 0) array[0] else UserInfo()
    }
    /**
     * 1=1 holds for every row, so this removes all records.
     */
    fun deleteAll():Int{
        return delete("1=1")
    }
    fun queryAll(): List<UserInfo> {
        return query("1=1")
    }
}
