/*
 * Holds one date_info row as mutable fields with defaults, filled by dateDBHelper from a cursor or
 * written by its insert and update.
 */
package com.example.timeinwork.adapter

data class dateInfo(var rowid: Long = 0,
                    var xuhao: Int = 0,
                    var startdate: Long = 0,
                    var subjects: String = "",
                    var enddate: Long = 0,
                    var day: Long = 0,
                    var remark:String = "",
                    var time:Long = 0,
                    var position1: Int = 0,
                    var a: Int = 0
)
