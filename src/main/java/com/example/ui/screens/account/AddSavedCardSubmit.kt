/*
 * Sends the chosen brand id, account number and label to the view model, closes the dialog on
 * success, and otherwise stores an error text for display.
 */
package com.example.ui.screens.account

import androidx.compose.runtime.MutableState

import com.example.data.api.ApiException
import com.example.ui.viewmodel.MainViewModel

internal suspend fun runAddSavedCard(
    model: MainViewModel,
    finalLabel: String,
    onDismiss: () -> Unit,
    selectedBrand: MutableState<CardBrandSpec>,
    accountNumber: MutableState<String>,
    errorMessage: MutableState<String>,
    isSubmitting: MutableState<Boolean>,
) {
    try {
        model.addSavedCard(selectedBrand.value.id, accountNumber.value, finalLabel)
        // Runs only if addSavedCard returned without throwing.
        onDismiss()
    } catch (e: ApiException) {
        errorMessage.value = e.errorMessage
    } catch (e: Exception) {
        // Falls back to a fixed message when the exception carries no localized text.
        errorMessage.value = e.localizedMessage ?: "কার্ড সংরক্ষণ করা যায়নি।"
    } finally {
        // Runs on every outcome, so the submitting flag is always cleared.
        isSubmitting.value = false
    }
}
