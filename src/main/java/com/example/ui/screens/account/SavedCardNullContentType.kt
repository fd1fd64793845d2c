/*
 * A key selector that ignores its item and always returns null.
 */
package com.example.ui.screens.account

val SavedCardItemNullKey: (Any?) -> Nothing? = { null }
