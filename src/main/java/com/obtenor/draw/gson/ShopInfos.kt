package com.obtenor.draw.gson

/** The shop entry shown in the side menu, as the server describes it. */
class ShopInfos {
    /** Id of the newest shop item; a larger one than seen before shows "new". */
    var lastShop: Int = 0
    /** Link shown as a QR code. */
    var qrImage: String = ""
    var show: Boolean = false
    /** The entry shows about once in showDer refreshes. */
    var showDer: Int = 1
    /** Device brands the entry is shown on. */
    var brands: List<String> = ArrayList()
    /** A web address that replaces the manual page when it starts with "http". */
    @JvmField var showUserManual: String? = null
}
