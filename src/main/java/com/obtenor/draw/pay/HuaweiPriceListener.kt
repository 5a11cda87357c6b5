/*
 * Receives the product price text from getProductPrice, or "Error".
 */
package com.obtenor.draw.pay

interface HuaweiPriceListener {
    fun price(price: String)
}
