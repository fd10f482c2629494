// Stand-in for Anko's table helpers (Anko is served by no registry here): column types joined
// with + into one column definition, and CREATE TABLE / DROP TABLE on an SQLiteDatabase.
package org.jetbrains.anko.db

import android.database.sqlite.SQLiteDatabase

class SqlType(val definition: String) {
    operator fun plus(other: SqlType) = SqlType("$definition ${other.definition}")
}

val INTEGER = SqlType("INTEGER")
val TEXT = SqlType("TEXT")
val BLOB = SqlType("BLOB")
val PRIMARY_KEY = SqlType("PRIMARY KEY")
val UNIQUE = SqlType("UNIQUE")

fun SQLiteDatabase.createTable(tableName: String, ifNotExists: Boolean = false, vararg columns: Pair<String, SqlType>) {
    val ifNot = if (ifNotExists) "IF NOT EXISTS " else ""
    val definitions = columns.joinToString(", ") { "`${it.first}` ${it.second.definition}" }
    // A backtick inside tableName is not doubled here, unlike Anko's createTable, which escapes
    // it.
    execSQL("CREATE TABLE $ifNot`$tableName` ($definitions)")
}

fun SQLiteDatabase.dropTable(tableName: String, ifExists: Boolean = false) {
    execSQL("DROP TABLE ${if (ifExists) "IF EXISTS " else ""}`$tableName`")
}
