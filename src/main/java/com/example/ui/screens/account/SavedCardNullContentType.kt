/*
 * A content-type selector that ignores its item and always returns null.
 */
package com.example.ui.screens.account

val SavedCardNullContentType: (Any?) -> Nothing? = { null }
