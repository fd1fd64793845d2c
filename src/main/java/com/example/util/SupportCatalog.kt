/*
 * Support chat helpers: the identity of a guest who writes to support without signing in.
 */
package com.example.util

import java.util.UUID

object SupportCatalog {

    /** A new random guest id; SessionManager stores it once and reuses it. */
    fun generateGuestId(): String = "guest_" + UUID.randomUUID().toString().replace("-", "")

    /** The name a guest is shown and sent under: "Guest" and the id's last six characters. */
    fun guestDisplayName(guestId: String): String = "Guest " + guestId.takeLast(6).uppercase()
}
