/*
 * A click handler that marks this card as pending deletion; the delete flow clears that state
 * after success.
 */
package com.example.ui.screens.account

import androidx.compose.runtime.MutableState

import com.example.data.model.SavedCard

internal class SelectCardForDelete(
    private val card: SavedCard,
    private val cardToDelete: MutableState<SavedCard?>,
) : () -> Unit {
    override fun invoke() {
        cardToDelete.value = card
    }
}
