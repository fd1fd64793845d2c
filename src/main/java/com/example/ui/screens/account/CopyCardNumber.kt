/*
 * A click handler object: invoking it copies the card's account number to the system clipboard as
 * plain text, then asks the view model for a confirmation toast.
 */
package com.example.ui.screens.account

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

import com.example.data.model.SavedCard
import com.example.ui.viewmodel.MainViewModel

internal class CopyCardNumber(
    private val context: Context,
    private val card: SavedCard,
    private val viewModel: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // "Card Number" is only the clip's label, not the copied content.
        clipboard.setPrimaryClip(ClipData.newPlainText("Card Number", card.accountNumber))
        viewModel.showToast("নম্বর কপি করা হয়েছে!")
    }
}
