/*
 * Holds one work-time record as a row of the time table, with zero or empty defaults.
 */
package com.example.timeinwork.adapter

class timeshow(
    var rowid: Long = 0L,
    var date: Long = 0L,
    var subjects: String = "",
    var timeinterval: String = "",
    var time: Long = 0L,
    var remark: String = "",
    var position1: Int = 0,
    var a: Int = 0
)
