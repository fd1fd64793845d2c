/*
 * Support chat helpers: the identity of a guest who writes to support without signing in, the
 * default category, the canned reply to a quick problem, and the thread shown while a send is on
 * its way.
 */
package com.example.util

import com.example.data.model.SupportConfig
import com.example.data.model.SupportMessage
import com.example.data.model.SupportQuickProblemItem
import com.example.data.model.SupportThreadData
import java.util.UUID

object SupportCatalog {

    /** The category a conversation starts in. */
    const val DefaultCategoryId = "DEPOSIT"

    /** The categories a player picks from when the support config names none. */
    val DefaultCategories = listOf(
        SupportCategorySpec(DefaultCategoryId, "ডিপোজিট", "Deposit", "💰", 0xFF10B981),
        SupportCategorySpec("WITHDRAWAL", "উত্তোলন", "Withdrawal", "💸", 0xFFF59E0B),
        SupportCategorySpec("ACCOUNT", "অ্যাকাউন্ট", "Account", "👤", 0xFF38BDF8),
        SupportCategorySpec("OTHER", "অন্যান্য", "Other", "💬", 0xFF94A3B8),
    )

    /** The support config's categories (icon and colour from the built-in one of the same id), else the built-in ones. */
    fun categories(supportConfig: SupportConfig?): List<SupportCategorySpec> =
        supportConfig?.categories?.takeIf { it.isNotEmpty() }?.map { item ->
            val known = DefaultCategories.firstOrNull { it.id.equals(item.id, ignoreCase = true) }
            SupportCategorySpec(item.id, item.label, item.labelEn ?: item.label, item.icon ?: known?.iconEmoji ?: "💬", known?.accentHex ?: 0xFF94A3B8)
        } ?: DefaultCategories

    /** Local messages shown before the server has them carry ids with this prefix. */
    private const val LOCAL_ID_PREFIX = "local_"

    /** A new random guest id; SessionManager stores it once and reuses it. */
    fun generateGuestId(): String = "guest_" + UUID.randomUUID().toString().replace("-", "")

    /** The name a guest is shown and sent under: "Guest" and the id's last six characters. */
    fun guestDisplayName(guestId: String): String = "Guest " + guestId.takeLast(6).uppercase()

    /** The quick problems that the support config offers for [category] (its key in any case). */
    fun quickProblems(category: String, supportConfig: SupportConfig?): List<SupportQuickProblemItem> =
        supportConfig?.quickProblemsAndAutoReplies
            ?.entries?.firstOrNull { it.key.equals(category, ignoreCase = true) }?.value.orEmpty()

    /**
     * The configured auto reply to a quick problem of [category] whose question is [text]
     * (ignoring case and surrounding blanks), or null.
     */
    fun findAutoReply(category: String, text: String, supportConfig: SupportConfig?): String? =
        quickProblems(category, supportConfig)
            .firstOrNull { it.question.trim().equals(text.trim(), ignoreCase = true) }?.resolvedAutoReply

    /**
     * The server's thread, followed by the local messages it does not hold yet (same sender and
     * text); the other messages of [optimistic] are replaced by the server's.
     */
    fun mergeOptimisticAndServerMessages(
        optimistic: List<SupportMessage>,
        server: List<SupportMessage>,
    ): List<SupportMessage> = server + optimistic.filter { local ->
        local.id.startsWith(LOCAL_ID_PREFIX) && server.none { it.sender == local.sender && it.text == local.text }
    }

    /** Messages of the thread that the player has not read yet: the ticket's count, else the unread messages. */
    fun computeUnreadCount(thread: SupportThreadData): Int =
        thread.ticket?.unreadUserCount?.takeIf { it > 0 } ?: thread.messages.count { !it.readByUser }
}
