/*
 * Checks SupportCatalog's merge of locally held chat messages with the server thread, its
 * auto-reply lookup, its unread count and its category list. msg builds a user message already
 * read unless told otherwise.
 */
package com.example.util

import com.example.data.model.SupportCategoryItem
import com.example.data.model.SupportConfig
import com.example.data.model.SupportMessage
import com.example.data.model.SupportQuickProblemItem
import com.example.data.model.SupportThreadData
import com.example.data.model.SupportTicket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SupportCatalogTest {
    private val c = SupportCatalog

    private fun msg(id: String, text: String, sender: String = "USER", read: Boolean = true) =
        SupportMessage(id, sender = sender, text = text, readByUser = read)

    @Test
    fun theServerThreadWinsAndLocalMessagesItLacksStayPending() {
        // The locally held messages whose text and sender match a server message are replaced by
        // the server copy. local_user_2 has no twin, so it stays pending after the server
        // messages.
        val held = listOf(msg("s1", "Hello"), msg("local_user_1", "Any news?"), msg("local_autoreply_1", "We check in 15 min", "ADMIN"), msg("local_user_2", "Thanks"))
        val server = listOf(msg("s1", "Hello"), msg("s2", "Any news?"), msg("s3", "We check in 15 min", "ADMIN"))
        assertEquals(listOf("s1", "s2", "s3", "local_user_2"), c.mergeOptimisticAndServerMessages(held, server).map { it.id })
    }

    @Test
    fun aQuickProblemOfTheCategoryGetsItsConfiguredReply() {
        val config = SupportConfig(quickProblemsAndAutoReplies = mapOf(
            "deposit" to listOf(SupportQuickProblemItem("My deposit has not arrived", autoReplySnake = "Checked in 15 minutes")),
        ))
        // The category key and the problem text match after trimming and regardless of case.
        // Another category, other text or a null config gives no reply.
        assertEquals("Checked in 15 minutes", c.findAutoReply("DEPOSIT", "  my DEPOSIT has not arrived ", config))
        assertNull(c.findAutoReply("WITHDRAWAL", "My deposit has not arrived", config))
        assertNull(c.findAutoReply("DEPOSIT", "Something else", config))
        assertNull(c.findAutoReply("DEPOSIT", "My deposit has not arrived", null))
    }

    @Test
    fun theUnreadCountAndTheCategories() {
        val messages = listOf(msg("a", "x", "ADMIN", read = false), msg("b", "y"))
        // The ticket's unread count of 3 wins over the single unread admin message. Without that
        // count, the admin message unread by the user gives 1.
        assertEquals(3, c.computeUnreadCount(SupportThreadData(SupportTicket("t", unreadUserCount = 3), messages)))
        assertEquals(1, c.computeUnreadCount(SupportThreadData(SupportTicket("t"), messages)))
        // Without a config the default list is used, starting with DefaultCategoryId.
        assertEquals(c.DefaultCategoryId, c.categories(null).first().id)
        val fromConfig = c.categories(SupportConfig(categories = listOf(SupportCategoryItem("withdrawal", "উত্তোলন"), SupportCategoryItem("VIP", "ভিআইপি", "VIP desk"))))
        // The English label comes from the third field when given, else from the label. The
        // withdrawal id gets its own icon while VIP falls back to 💬.
        assertEquals(listOf("উত্তোলন" to "💸", "VIP desk" to "💬"), fromConfig.map { it.labelEn to it.iconEmoji })
    }
}
