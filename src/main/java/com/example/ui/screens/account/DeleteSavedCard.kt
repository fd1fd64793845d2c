/*
 * Deletes a card through the view model, showing API or other failures as error toasts and
 * resetting the deleting flag in every case.
 */
package com.example.ui.screens.account

import androidx.compose.runtime.MutableState

import com.example.data.api.ApiException
import com.example.data.model.SavedCard
import com.example.ui.viewmodel.MainViewModel

internal suspend fun runDeleteSavedCard(
    viewModel: MainViewModel,
    target: SavedCard,
    cardToDelete: MutableState<SavedCard?>,
    isDeleting: MutableState<Boolean>,
) {
    try {
        viewModel.deleteSavedCard(target.id)
        // Cleared only on success, so a failed delete keeps the card selected.
        cardToDelete.value = null
    } catch (e: ApiException) {
        viewModel.showToast(e.errorMessage, true)
    } catch (e: Exception) {
        viewModel.showToast(e.localizedMessage ?: "কার্ড মুছে ফেলা যায়নি।", true)
    } finally {
        isDeleting.value = false
    }
}
