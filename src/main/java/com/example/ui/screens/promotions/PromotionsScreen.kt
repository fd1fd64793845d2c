/*
 * Shows a promotions screen: a fixed list of three promotion entries is built and shown as cards
 * in a scrolling column under the promotions header. Each card's click is routed by the entry's id to
 * one of the three callbacks the caller supplies. The screen keeps no state of its own and leaves
 * all navigation to its caller.
 */
package com.example.ui.screens.promotions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Casino
import androidx.compose.material.icons.filled.Stars
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.ui.theme.WinBateBackground

/**
 * The top bar is the promotions header of PromotionsScreenParts. The modifier parameter goes only
 * to the Scaffold, never to the inner list.
 */
@Composable
fun PromotionsScreen(
    onDepositClick: () -> Unit,
    onNavigateToCasino: () -> Unit,
    onNavigateToSports: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Passed as the Scaffold's containerColor, so the theme background fills the whole area behind
    // and between the cards.
    val bgColor = WinBateBackground

    // The list is not wrapped in remember, so it is rebuilt on every recomposition. Ids must stay
    // unique because they become LazyColumn keys, and duplicate keys make LazyColumn throw. Each
    // id also picks the click target, so renaming one changes where its button leads.
    val promotions = listOf(
        PromoItem(
            id = "welcome_bonus",
            title = "১০০% ওয়েলকাম বোনাস",
            subtitle = "প্রথম ডিপোজিটে পান সর্বোচ্চ ৳২০,০০০ পর্যন্ত ডাবল ব্যালেন্স!",
            badgeText = "+১০০% বোনাস",
            description = "সকল নতুন খেলোয়াড়দের জন্য বিশেষ উপহার। ন্যূনতম ৳৫০০ ডিপোজিটে অবিলম্বে আপনার ব্যালেন্স দ্বিগুণ করুন।",
            icon = Icons.Default.Stars,
            backgroundBrush = Brush.linearGradient(
                colors = listOf(Color(0xFF854D0E), Color(0xFF142247))
            ),
            ctaText = "এখনই ডিপোজিট করুন"
        ),
        PromoItem(
            id = "casino_cashback",
            title = "দৈনিক ৫% ক্যাসিনো ক্যাশব্যাক",
            subtitle = "স্লট ও লাইভ টেবিলে কোনো ক্ষতি হলে প্রতিদিন ফেরত পান ক্যাশব্যাক",
            badgeText = "৫% ক্যাশব্যাক",
            description = "প্রতিদিন মধ্যরাতে স্বয়ংক্রিয়ভাবে আপনার অ্যাকাউন্টে জমা হবে ক্যাশব্যাক বোনাস। কোনো জটিল শর্ত নেই!",
            icon = Icons.Default.Casino,
            backgroundBrush = Brush.linearGradient(
                colors = listOf(Color(0xFF701A75), Color(0xFF142247))
            ),
            ctaText = "ক্যাসিনো খেলুন"
        ),
        PromoItem(
            id = "vip_loyalty",
            title = "ভিআইপি রয়্যাল রিওয়ার্ডস",
            subtitle = "লেভেল আপ করুন এবং পান স্পেশাল সাপ্তাহিক উপহার ও রিফান্ড",
            badgeText = "VIP লাক্সারি",
            description = "যত বেশি খেলবেন তত বেশি রয়্যালটি পয়েন্ট। পার্সোনাল একাউন্ট ম্যানেজার ও দ্রুততম উইথড্রল সুবিধা।",
            icon = Icons.Default.CardGiftcard,
            backgroundBrush = Brush.linearGradient(
                colors = listOf(Color(0xFF991B1B), Color(0xFF142247))
            ),
            ctaText = "অফার ক্লেইম করুন"
        )
    )

    // Scaffold's innerPadding is applied to the LazyColumn so the first card does not sit under
    // the top bar. The contentPadding adds 16dp at the sides and 12dp at the top and bottom inside
    // the scroll area, and spacedBy puts 16dp between cards.
    Scaffold(
        modifier = modifier,
        topBar = PromotionsScreenParts.promotionsHeader,
        containerColor = bgColor
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            contentPadding = androidx.compose.foundation.layout.PaddingValues(
                horizontal = 16.dp,
                vertical = 12.dp
            ),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Keying by id keeps each item's state tied to its promotion if the order changes. For
            // example, "casino_cashback" calls onNavigateToCasino. "vip_loyalty" matches no named
            // branch, so the else sends it to onDepositClick, the same target as "welcome_bonus".
            items(promotions, key = { it.id }) { promo ->
                PromoItemCard(
                    promo = promo,
                    onDepositClick = onDepositClick,
                    onNavigateToCasino = onNavigateToCasino,
                    onNavigateToSports = onNavigateToSports
                )
            }
        }
    }
}
