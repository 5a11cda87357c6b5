package com.obtenor.paint.user

/**
 * The account a login or logout event is about, as analytics reports it: the sales channel the
 * account belongs to and its role (level).
 */
data class User(val id: Long, val channel: String, val role: Int)
