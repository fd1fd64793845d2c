/*
 * Renders the body of a provider picker: a header with the provider count, a search box and a
 * four-column grid of vendors. The search text lives in providerSearch, a MutableState owned by
 * the caller, and both typing and the clear button write to it. The narrowed list arrives
 * separately as filteredSheetVendors, so any filtering by the query happens outside this function.
 * The grid items are built by buildProviderGrid from the list, the open callback, the selected
 * vendor and the sheet visibility flag, and isBn switches every visible label between Bengali and
 * English.
 */
package com.example.ui.screens.casino

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.ui.theme.WinBateText
import com.example.ui.theme.WinBateTextMuted
import com.example.ui.theme.WinBatePrimary

// Content of the provider sheet: title, search field and grid of providers.
@Composable
private fun ColumnScope.ProviderSheetContent(
    filteredSheetVendors: List<ActiveVendor>,
    selectedVendor: State<ActiveVendor?>,
    onOpenProvider: (ActiveVendor) -> Unit,
    isBn: Boolean,
    activeVendors: State<List<ActiveVendor>>,
    providerSearch: MutableState<String>,
    showProviderSheet: MutableState<Boolean>
) {
    // The column is capped at 520 dp tall. Together with the grid's weight(1f, fill = false), this
    // lets the grid take only the height its items need, up to what is left under the header and
    // search row, so a short list does not stretch the sheet.
    Column(modifier = Modifier.fillMaxWidth().heightIn(max = 520.dp).padding(horizontal = 16.dp)) {
        Row(modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // The count reads activeVendors, not the filtered list, so it stays fixed while
            // searching: with 30 active vendors and a query matching 3, the title still shows 30.
            Text(if (isBn) "গেম প্রোভাইডার (${activeVendors.value.size})" else "Game Providers (${activeVendors.value.size})", style = MaterialTheme.typography.titleLarge, color = WinBateText)
        }

        // Search field
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(42.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Color(0xFF0C152E))
                .border(1.dp, Color(0x26FFFFFF), RoundedCornerShape(10.dp))
                .padding(horizontal = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Default.Search, contentDescription = "Search Providers", tint = WinBateTextMuted, modifier = Modifier.size(18.dp))
            Spacer(modifier = Modifier.width(8.dp))
            // weight(1f) gives the input all the width left after the search icon, its spacer and,
            // when shown, the clear button.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                // Box stacks its children, so the placeholder sits beneath the undecorated text
                // field and appears only while the query is empty.
                if (providerSearch.value.isEmpty()) {
                    Text(
                        text = if (isBn) "প্রোভাইডার খুঁজুন..." else "Search providers...",
                        style = MaterialTheme.typography.bodySmall.copy(color = WinBateTextMuted)
                    )
                }
                // Single-line text input without decoration; the placeholder above shows behind it
                val searchStyle = MaterialTheme.typography.bodySmall.copy(color = Color.White)
                // Each keystroke is written straight into providerSearch, and the field keeps no
                // local copy, so the text shown is always the shared state.
                BasicTextField(
                    value = providerSearch.value,
                    onValueChange = { providerSearch.value = it },
                    textStyle = searchStyle,
                    singleLine = true,
                    cursorBrush = SolidColor(WinBatePrimary),
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("provider_sheet_search_input")
                )
            }
            // The clear button appears only when there is text. Clicking it sets the query to an
            // empty string, which hides the button and brings back the placeholder on the next
            // recomposition.
            if (providerSearch.value.isNotEmpty()) {
                IconButton(onClick = { providerSearch.value = "" }, modifier = Modifier.size(28.dp)) {
                    Icon(Icons.Default.Close, contentDescription = "Clear Search", tint = WinBateTextMuted, modifier = Modifier.size(12.dp))
                }
            }
        }

        Spacer(modifier = Modifier.height(10.dp))

        // ── Provider Grid ──────────────────────────────────────────────────────
        val buildGrid: LazyGridScope.() -> Unit =
            remember(filteredSheetVendors, selectedVendor, onOpenProvider) {
                { buildProviderGrid(filteredSheetVendors, onOpenProvider, selectedVendor, showProviderSheet, this) }
            }
        // The builder lambda is remembered and rebuilt only when the filtered list, the selected
        // vendor state or the open callback changes. Inside it, this is the LazyGridScope the grid
        // supplies when it builds its items.
        LazyVerticalGrid(
            columns               = GridCells.Fixed(4),      // 4 equal columns
            modifier              = Modifier
                .fillMaxWidth()
                .weight(1f, fill = false)               // take up to the remaining height
                .testTag("provider_sheet_grid_4col"),
            contentPadding        = PaddingValues(bottom = 24.dp),
            verticalArrangement   = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            content               = buildGrid
        )
    }
}
