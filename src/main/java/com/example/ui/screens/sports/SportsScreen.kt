/*
 * The Sports tab: the ways into the sportsbook and to the player's bets, then the events of the
 * sportsbook data with their odds. A tap on an odd opens QuickBetDialog for that selection; a guest
 * is sent to log in first.
 */
package com.example.ui.screens.sports

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.model.SportsbookEvent
import com.example.ui.components.WinBatePrimaryButton
import com.example.ui.theme.WinBateBackground
import com.example.ui.theme.WinBatePrimary
import com.example.ui.theme.WinBateSurface
import com.example.ui.theme.WinBateText
import com.example.ui.theme.WinBateTextMuted
import com.example.ui.viewmodel.MainViewModel

/** A selection on one event at its odds, as QuickBetDialog takes it. */
private data class BetPick(val event: SportsbookEvent, val selection: String, val odds: Double)

/**
 * Asks for the sportsbook data on entry, then shows two entry buttons above one card per event.
 * Tapping an odd sets pick, and a non-null pick keeps QuickBetDialog on screen until it is
 * dismissed.
 */
@Composable
fun SportsScreen(
    viewModel: MainViewModel,
    onOpenSportsbook: () -> Unit,
    onOpenMyBets: () -> Unit,
    onNavigateToLogin: () -> Unit,
    onDepositClick: () -> Unit
) {
    val events by viewModel.sportsEvents.collectAsState()
    val isLoggedIn by viewModel.isLoggedIn.collectAsState()
    val language by viewModel.language.collectAsState()
    val isBn = language.lowercase().startsWith("bn")
    /**
     * A non-null pick means the dialog is open. It is held with remember rather than saved state,
     * so it lasts only as long as this composition.
     */
    var pick by remember { mutableStateOf<BetPick?>(null) }

    /**
     * The key is Unit, so the load runs once each time the screen enters the composition.
     */
    LaunchedEffect(Unit) { viewModel.loadSportsbookData() }

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(WinBateBackground),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                WinBatePrimaryButton(
                    text = if (isBn) "স্পোর্টসবুক খুলুন" else "Open Sportsbook",
                    onClick = onOpenSportsbook,
                    modifier = Modifier.weight(1f)
                )
                // The outlined button is fixed at 50 dp high. Because both buttons have weight 1,
                // it splits the row equally with the primary button.
                OutlinedButton(onClick = onOpenMyBets, modifier = Modifier.weight(1f).height(50.dp)) {
                    Text(if (isBn) "আমার বেট" else "My Bets", color = WinBatePrimary)
                }
            }
        }
        // The events are keyed by id. A guest who taps an odd goes to login. A player's tap stores
        // the pick, which opens the dialog below.
        items(events, key = { it.id }) { event ->
            EventCard(event) { selection, odds ->
                if (isLoggedIn) pick = BetPick(event, selection, odds) else onNavigateToLogin()
            }
        }
    }

    /**
     * The dialog is composed after the list, outside it. Dismissing it sets pick back to null,
     * which removes it.
     */
    pick?.let {
        QuickBetDialog(
            event = it.event,
            selection = it.selection,
            initialOdds = it.odds,
            viewModel = viewModel,
            onDismiss = { pick = null },
            onDepositClick = onDepositClick
        )
    }
}

/** One event: its league, teams and start, and an odds button per offered outcome. */
@Composable
private fun EventCard(event: SportsbookEvent, onPick: (selection: String, odds: Double) -> Unit) {
    Card(
        colors = CardDefaults.cardColors(containerColor = WinBateSurface),
        shape = RoundedCornerShape(12.dp),
        modifier = Modifier.fillMaxWidth()
    ) {
        Column(Modifier.padding(14.dp)) {
            // listOfNotNull drops any missing part, so an event with a sport and a status but no
            // league shows just those two, joined by one " · ".
            Text(
                text = listOfNotNull(event.sport, event.league, event.status).joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = WinBateTextMuted
            )
            Text(
                text = "${event.homeTeam} vs ${event.awayTeam}",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = WinBateText,
                modifier = Modifier.padding(vertical = 8.dp)
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each triple pairs the selection passed to onPick with the short label shown on
                // the button: HOME with "1", DRAW with "X" and AWAY with "2".
                listOf(
                    Triple("HOME", "1", event.odds?.homeWin),
                    Triple("DRAW", "X", event.odds?.draw),
                    Triple("AWAY", "2", event.odds?.awayWin)
                ).forEach { (selection, label, odds) ->
                    if (odds != null) {
                        // A button appears only for non-null odds. With weight 1 each, the buttons
                        // that do appear split the row, and if all three odds are null the row is
                        // empty. The label reads like "1  2.10".
                        OutlinedButton(onClick = { onPick(selection, odds) }, modifier = Modifier.weight(1f)) {
                            Text("$label  ${"%.2f".format(odds)}", color = WinBatePrimary)
                        }
                    }
                }
            }
        }
    }
}
