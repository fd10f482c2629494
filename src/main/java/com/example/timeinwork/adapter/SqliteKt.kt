/*
 * Gives any Context a database property returning the shared Sqlite helper.
 */
package com.example.timeinwork.adapter

import android.content.Context

val Context.database get() = Sqlite.getInstance(this)
