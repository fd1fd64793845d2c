/*
 * Collects auth-expired events from a flow and shows each event's own message as an error toast.
 */
package com.example.ui.viewmodel

import com.example.data.api.AuthExpiredEvent
import kotlinx.coroutines.flow.FlowCollector

internal class AuthExpiredCollector(private val viewModel: MainViewModel) : FlowCollector<AuthExpiredEvent> {
    override suspend fun emit(event: AuthExpiredEvent) {
        viewModel.showToast(event.message, isError = true)
    }
}
