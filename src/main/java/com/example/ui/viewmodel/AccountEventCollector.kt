/*
 * Reacts to each account event from a flow with a haptic pulse, a sound cue and usually a toast,
 * then reloads the user's data.
 */
package com.example.ui.viewmodel

import com.example.data.model.AccountEvent
import com.example.util.SoundFx
import kotlinx.coroutines.flow.FlowCollector

internal class AccountEventCollector(private val viewModel: MainViewModel) : FlowCollector<AccountEvent> {
    override suspend fun emit(event: AccountEvent) {
        viewModel.triggerHaptic()
        // Types are matched as exact strings. An unknown type gets only the generic notify cue and
        // no toast. Approvals reuse the deposit cue.
        when (event.type) {
            "NEW_DEPOSIT" -> {
                viewModel.sfx.play(SoundFx.Cue.DEPOSIT)
                viewModel.showToast("Deposit request received", isError = false)
            }
            "NEW_WITHDRAWAL" -> {
                viewModel.sfx.play(SoundFx.Cue.WITHDRAW)
                viewModel.showToast("Withdrawal request received", isError = false)
            }
            "REQUEST_APPROVED" -> {
                viewModel.sfx.play(SoundFx.Cue.DEPOSIT)
                viewModel.showToast("Your request was approved!", isError = false)
            }
            "REQUEST_REJECTED" -> {
                viewModel.sfx.play(SoundFx.Cue.ERROR)
                viewModel.showToast("Your request was rejected", isError = true)
            }
            else -> viewModel.sfx.play(SoundFx.Cue.NOTIFY)
        }
        // Runs after every event, unknown types included, so the user data is reloaded whatever
        // the type.
        viewModel.refreshAllUserData()
    }
}
