/*
 * Turns a list index into the key function's result for that item.
 */
package com.example.ui.screens.account

class SavedCardItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
