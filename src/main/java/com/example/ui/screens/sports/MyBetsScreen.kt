/*
 * My bets (SubScreen.MY_BETS): the player's recent sports bets from the sportsbook data, newest
 * first as the server sends them, each with its stake, odds, payout and status.
 */
package com.example.ui.screens.sports

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.model.SportsBet
import com.example.ui.components.SubScreenTitleBar
import com.example.ui.theme.WinBateBackground
import com.example.ui.theme.WinBateDanger
import com.example.ui.theme.WinBatePrimary
import com.example.ui.theme.WinBateSuccess
import com.example.ui.theme.WinBateSurface
import com.example.ui.theme.WinBateText
import com.example.ui.theme.WinBateTextMuted
import com.example.ui.viewmodel.MainViewModel
import com.example.util.FormatUtils

/**
 * Asks for the sportsbook data on entry and lists myBets under a title bar with a back action. An
 * empty list shows the "no bets" text, so that text also stays up until the load fills the list.
 */
@Composable
fun MyBetsScreen(viewModel: MainViewModel, onBack: () -> Unit) {
    // collectAsState collects while the screen is in the composition, not tied to the lifecycle
    // state.
    val bets by viewModel.myBets.collectAsState()
    val language by viewModel.language.collectAsState()
    val isBn = language.lowercase().startsWith("bn")

    // The key is Unit, so the load runs once each time the screen enters the composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { viewModel.loadSportsbookData() }

    Column(Modifier.fillMaxSize().background(WinBateBackground)) {
        SubScreenTitleBar(if (isBn) "আমার বেট" else "My Bets", onBack)
        if (bets.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(if (isBn) "এখনও কোনো বেট নেই" else "No bets yet", color = WinBateTextMuted)
            }
        } else {
            LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Bet cards are keyed by id, so each bet id must be unique in the list.
                items(bets, key = { it.id }) { bet -> BetCard(bet, language) }
            }
        }
    }
}

/**
 * One bet shows in three lines: the match with its status, then the selection with its odds and
 * date, then the stake with its payout.
 */
@Composable
private fun BetCard(bet: SportsBet, language: String) {
    Card(
        colors = CardDefaults.cardColors(containerColor = WinBateSurface),
        shape = RoundedCornerShape(12.dp),
        modifier = Modifier.fillMaxWidth()
    ) {
        Column(Modifier.padding(14.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                // The title falls back from the match name to the event id, and then to an empty
                // string.
                Text(
                    text = bet.matchName ?: bet.eventId.orEmpty(),
                    fontWeight = FontWeight.SemiBold,
                    color = WinBateText,
                    modifier = Modifier.weight(1f)
                )
                // WON is drawn in the success color and LOST in the danger color; any other status
                // text uses the primary color.
                Text(
                    text = bet.status,
                    fontWeight = FontWeight.Bold,
                    color = when (bet.status) {
                        "WON" -> WinBateSuccess
                        "LOST" -> WinBateDanger
                        else -> WinBatePrimary
                    }
                )
            }
            // Odds are shown with two decimals; for example, 1.5 becomes "1.50".
            Text(
                text = "${bet.selection} @ ${"%.2f".format(bet.odds)} · ${FormatUtils.formatDate(bet.createdAt, language)}",
                style = MaterialTheme.typography.bodySmall,
                color = WinBateTextMuted
            )
            // The amount right of the arrow is the payout when it is non-null, and otherwise the
            // potential payout.
            Text(
                text = (if (language.startsWith("bn")) "স্টেক " else "Stake ") +
                    "${FormatUtils.formatMoney(bet.stake, lang = language)} → " +
                    FormatUtils.formatMoney(bet.payout ?: bet.potentialPayout, lang = language),
                style = MaterialTheme.typography.bodyMedium,
                color = WinBateText
            )
        }
    }
}
