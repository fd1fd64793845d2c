/*
 * The view model keeps app config and support chat state in state flows and sends support messages
 * optimistically. A send first shows a local user message, plus any catalog auto-reply, then posts
 * to the repository in viewModelScope. On success the local entries are replaced with server data
 * and the thread is refreshed silently; on failure they are removed and a toast is shown.
 */
package com.example.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.api.ApiException
import com.example.data.model.AppConfig
import com.example.data.model.SupportMessage
import com.example.data.model.SupportTicket
import com.example.data.repository.SessionManager
import com.example.data.repository.WinBateRepository
import com.example.util.SupportCatalog
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    val sessionManager = SessionManager(application)
    val repository = (application as WinBateApplication).repository

    /**
     * Its support section is read by sendSupportMessage when picking an auto-reply, so this seed
     * value applies before any other config is set.
     */
    private val _appConfig = MutableStateFlow<AppConfig?>(defaultAppConfig)

    private val _supportTicket = MutableStateFlow<SupportTicket?>(null)
    private val _supportMessages = MutableStateFlow<List<SupportMessage>>(emptyList())
    private val _isSupportSending = MutableStateFlow(false)

    fun sendSupportMessage(rawText: String, category: String, guestPhone: String?) {
        val text = rawText.trim()
        // Whitespace-only input returns here, before any state change, saved phone or network
        // call.
        if (text.isBlank()) return

        if (!guestPhone.isNullOrBlank()) {
            sessionManager.saveGuestSupportPhone(guestPhone)
        }

        // This is null until a ticket exists, so the first local messages carry a null ticketId.
        val ticketId = _supportTicket.value?.id
        val nowMs = System.currentTimeMillis()

        val optimisticUser = SupportMessage(
            id = "local_user_$nowMs",
            ticketId = ticketId,
            senderRole = "USER",
            senderName = supportIdentityLabel,
            message = text,
            localPending = true
        )

        val autoReplyText = SupportCatalog.findAutoReply(
            category = category,
            text = text,
            supportConfig = _appConfig.value?.support
        )
        val optimisticAutoReply = autoReplyText?.let {
            SupportMessage(
                id = "local_autoreply_$nowMs",
                ticketId = ticketId,
                senderRole = "ADMIN",
                senderName = "WinBate সাপোর্ট এজেন্ট",
                message = it,
                isAutoReply = true,
                localPending = true
            )
        }

        // These entries are added before the request so the chat shows them at once; listOfNotNull
        // adds nothing when no auto-reply matched.
        _supportMessages.value = _supportMessages.value + optimisticUser + listOfNotNull(optimisticAutoReply)
        triggerLightHaptic()

        // Current messages without the locally added optimistic entries
        fun withoutOptimistic(): List<SupportMessage> {
            // The filter reads the flow at call time and matches only the two local ids, so
            // messages added meanwhile survive the rollback or merge.
            return _supportMessages.value.filter { it.id != optimisticUser.id && it.id != optimisticAutoReply?.id }
        }

        viewModelScope.launch {
            _isSupportSending.value = true
            try {
                val response = repository.sendSupportMessage(category, text, guestPhone)
                response.ticket?.let { _supportTicket.value = it }

                val thread = response.messages
                // A non-empty server thread replaces the local entries wholesale through the
                // catalog merge.
                if (!thread.isNullOrEmpty()) {
                    _supportMessages.value = SupportCatalog.mergeOptimisticAndServerMessages(
                        optimistic = withoutOptimistic(),
                        server = thread
                    )
                } else {
                    // Each local entry is swapped for its server counterpart when one was
                    // returned; otherwise the pending local copy is kept as is.
                    val updated = _supportMessages.value.map { msg ->
                        when (msg.id) {
                            optimisticUser.id -> response.message ?: msg
                            optimisticAutoReply?.id -> response.autoReply ?: msg
                            else -> msg
                        }
                    }.toMutableList()
                    // The server auto-reply is appended only when none was shown locally and no
                    // message already has its id.
                    if (optimisticAutoReply == null && response.autoReply != null && updated.none { it.id == response.autoReply!!.id }) {
                        updated.add(response.autoReply!!)
                    }
                    _supportMessages.value = updated
                }

                refreshSupportThread(silent = true)
            } catch (e: ApiException) {
                // Both failure paths drop only the two local entries and keep the rest of the
                // thread.
                _supportMessages.value = withoutOptimistic()
                showToast(e.errorMessage, true)
            } catch (e: Exception) {
                _supportMessages.value = withoutOptimistic()
                showToast("মেসেজ পাঠানো যায়নি। আবার চেষ্টা করুন।", true)
            } finally {
                // The finally block clears the sending flag on success and on every caught error.
                _isSupportSending.value = false
            }
        }
    }

    fun toggleHideBalance() {
        viewModelScope.launch {
            // This writes the negation of the current hideBalance value.
            sessionManager.setHideBalance(!hideBalance.value)
        }
    }

}
