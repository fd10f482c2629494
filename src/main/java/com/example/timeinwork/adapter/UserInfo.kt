/*
 * Holds one record's fields as mutable properties, each defaulted so that an empty instance can be
 * built.
 */
package com.example.timeinwork.adapter

data class UserInfo(var rowid:Long=0,var xuhao:Int=0,var date:Long=0,var subjects:String="",var timeinterval:String="",
                                var time:Long=0,var remark:String="",var position1:Float=0F,var a:Int=0,var password:String="")
