/*
 * Opens the MyDatabase SQLite file at version 1 through Anko's managed helper and keeps one shared
 * helper per process. On first creation it builds the User table with an integer key, a text name
 * and a blob photo.
 */
package com.example.timeinwork.adapter

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import org.jetbrains.anko.db.BLOB
import org.jetbrains.anko.db.INTEGER
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper
import org.jetbrains.anko.db.PRIMARY_KEY
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.UNIQUE
import org.jetbrains.anko.db.createTable
import org.jetbrains.anko.db.dropTable

/**
 * 创建工具类
 */

class Sqlite private constructor(ctx: Context):ManagedSQLiteOpenHelper(ctx,"MyDatabase",version = 1){
    /**
     * Storing the new object here is what lets getInstance return the same helper on later calls.
     */
    init {
        // 构造时记录单例
        instance = this
    }

    companion object {
        private var instance:Sqlite? = null

        @Synchronized
        fun getInstance(ctx: Context):Sqlite{
            // Only the application context is kept, never the activity or service passed in.
            return instance ?: Sqlite(ctx.applicationContext)
        }
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.createTable("User",true,
            "id" to INTEGER + PRIMARY_KEY + UNIQUE,
            "name" to TEXT,
            "photo" to BLOB)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.dropTable("User",true)
    }
}
