/*
 * An immutable, value-compared record of one cookie's host, name and value.
 */
package com.fendator.capacitor.app

data class CapacitorCookie(val host: String, val name: String, val value: String)
