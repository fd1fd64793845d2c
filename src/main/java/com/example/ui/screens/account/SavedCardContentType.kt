/*
 * Turns a list index into the content-type function's result for that item; an index outside the
 * list throws.
 */
package com.example.ui.screens.account

class SavedCardContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
