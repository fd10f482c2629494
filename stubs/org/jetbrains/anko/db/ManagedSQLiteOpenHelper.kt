// Stand-in for Anko's ManagedSQLiteOpenHelper (Anko is served by no registry here): an
// SQLiteOpenHelper whose use {} opens the database, runs the block on it and closes it again
// when no other use of it is open.
package org.jetbrains.anko.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

abstract class ManagedSQLiteOpenHelper(
    ctx: Context,
    name: String?,
    factory: SQLiteDatabase.CursorFactory? = null,
    version: Int = 1
) : SQLiteOpenHelper(ctx, name, factory, version) {
    private var openUses = 0

    @Synchronized
    private fun open(): SQLiteDatabase {
        openUses++
        return writableDatabase
    }

    @Synchronized
    private fun release() {
        if (--openUses == 0) close()
    }

    fun <T> use(f: SQLiteDatabase.() -> T): T {
        try {
            return open().f()
        } finally {
            release()
        }
    }
}
