/*
 * Handles key events for one cell of a six-digit OTP input. Each cell gets its own instance,
 * carrying its current value, its position, the full digit list and the shared focus requesters.
 * Returning true consumes the event, and false lets normal text handling continue.
 */
package com.example.ui.screens.account

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key

// Backspace on an empty cell clears the previous cell and moves focus back to it.
internal class SixDigitOtpKeyHandler(
    private val value: String,
    private val index: Int,
    private val digits: List<String>,
    private val onDigitsChange: (List<String>) -> Unit,
    private val focusRequesters: List<FocusRequester>
) : (androidx.compose.ui.input.key.KeyEvent) -> Boolean {

    override fun invoke(keyEvent: androidx.compose.ui.input.key.KeyEvent): Boolean {
        // Acts only on a Backspace key-down in an empty cell after the first. Key-up is ignored so
        // one press acts once, and index 0 has no previous cell.
        if (
            keyEvent.type != KeyEventType.KeyDown ||
            keyEvent.key != Key.Backspace ||
            value.isNotEmpty() ||
            index <= 0
        ) {
            return false
        }
        // Copies the list and clears cell index - 1. For example, Backspace in empty cell 3 clears
        // cell 2, and digits itself is left unchanged.
        val updated = digits.toMutableList().apply { set(index - 1, "") }
        onDigitsChange(updated)
        focusRequesters[index - 1].requestFocus()
        // Returning true consumes the event, so the text field does not also process it.
        return true
    }
}
