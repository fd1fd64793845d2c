/*
 * Describes a vendor by code, name and game count, and derives a full logo URL from its logo path.
 */
package com.example.data.model

data class ActiveVendor(
    val code: String,
    val name: String,
    val gameCount: Int = 0,
    val logoUrl: String? = null
) {
    val fullLogoUrl: String
        get() {
            if (logoUrl.isNullOrBlank()) return ""
            return if (logoUrl.startsWith("http://") || logoUrl.startsWith("https://")) {
                logoUrl
            } else {
                // A relative path such as "img/a.png" gets a leading slash so that it joins the
                // host correctly.
                val prefix = if (logoUrl.startsWith("/")) "" else "/"
                "https://app.example$prefix$logoUrl"
            }
        }
}
