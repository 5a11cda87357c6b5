package com.britefen.net

/**
 * Keys for the cloud credentials kept in the user data.
 */
class Security {
    class Keys {
        /**
         * The key of one cloud server: credentials are enciphered under the server address, so
         * they open again only for the same server. The path does not take part in the key.
         */
        open class ServerKey(val server: String, val path: String)
    }
}
