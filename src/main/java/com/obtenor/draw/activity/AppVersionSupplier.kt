/*
 * Supplies one fixed version string through a single shared instance that is called like a
 * function.
 */
package com.obtenor.draw.activity

internal class AppVersionSupplier private constructor() : () -> String {
    override fun invoke(): String {
        return "5.5.5.e8e99d"
    }

    companion object {
        val instance = AppVersionSupplier()
    }

}
