/*
 * Saved cards (SubScreen.SAVED_CARDS): the player's saved payout accounts, each on its brand's
 * card face with copy and delete, and a dialog that adds one.
 */
package com.example.ui.screens.account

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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.automirrored.filled.Label
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.example.data.api.ApiException
import com.example.data.model.SavedCard
import com.example.ui.components.SubScreenTitleBar
import com.example.ui.components.WinBatePrimaryButton
import com.example.ui.components.WinBateTextField
import com.example.ui.theme.WinBateBackground
import com.example.ui.theme.WinBateDanger
import com.example.ui.theme.WinBatePrimary
import com.example.ui.theme.WinBateTextMuted
import com.example.ui.viewmodel.MainViewModel
import com.example.util.FormatUtils
import kotlinx.coroutines.launch

/*
 * Private data holder that pairs a card brand id with two display names, its gradient colors and
 * an accent color.
 */
private data class CardBrandSpec(
    val id: String,
    val banglaName: String,
    val englishName: String,
    val gradientColors: List<Color>,
    val accentColor: Color
)

/** The brands a card can have; a card's method names its brand by id. */
private val cardBrands = listOf(
    CardBrandSpec("bKash", "বিকাশ", "bKash", listOf(Color(0xFFE2136E), Color(0xFF9E0B4C)), Color(0xFFFFD1E6)),
    CardBrandSpec("Nagad", "নগদ", "Nagad", listOf(Color(0xFFF7941D), Color(0xFFEC1C24)), Color(0xFFFFE3C2)),
    CardBrandSpec("Rocket", "রকেট", "Rocket", listOf(Color(0xFF8C3494), Color(0xFF4F1A55)), Color(0xFFEBD3EE)),
    CardBrandSpec("Upay", "উপায়", "Upay", listOf(Color(0xFF0A4FA3), Color(0xFF062E61)), Color(0xFFFFD400)),
)

/**
 * Matches the card's method against brand ids ignoring case, so "nagad" gives the Nagad face. Any
 * unknown method, such as "xyz", falls back to the first brand, bKash, instead of failing.
 */
private fun brandOf(method: String) = cardBrands.firstOrNull { it.id.equals(method, ignoreCase = true) } ?: cardBrands.first()

/**
 * Shows the saved payout cards from the view model and loads them on entry. The delete icon only
 * records the chosen card in cardToDelete, which brings up a confirmation whose confirm button
 * launches runDeleteSavedCard. The add icon opens AddSavedCardDialog.
 */
@Composable
fun SavedCardsScreen(viewModel: MainViewModel, onBack: () -> Unit) {
    val savedCards by viewModel.savedCards.collectAsState()
    val isCardsLoading by viewModel.isCardsLoading.collectAsState()
    val language by viewModel.language.collectAsState()
    // Same prefix rule as the account tab: any language code starting with "bn", in any case,
    // selects the Bengali texts.
    val isBn = language.lowercase().startsWith("bn")
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds the card awaiting confirmation, and null means no delete dialog. The holder is passed
    // to SelectCardForDelete and runDeleteSavedCard so they can set or clear it.
    val cardToDelete = remember { mutableStateOf<SavedCard?>(null) }
    // True from the confirm tap until runDeleteSavedCard resets it; meanwhile it disables the
    // confirm button and blocks dismissal by outside tap.
    val isDeleting = remember { mutableStateOf(false) }
    var showAdd by remember { mutableStateOf(false) }

    // Keyed on Unit, so the load runs once when the screen enters composition and not on
    // recomposition; leaving the screen and coming back loads again.
    LaunchedEffect(Unit) { viewModel.loadSavedCards() }

    Column(Modifier.fillMaxSize().background(WinBateBackground)) {
        SubScreenTitleBar(if (isBn) "সেভ করা কার্ড" else "Saved cards", onBack) {
            IconButton(onClick = { showAdd = true }) {
                Icon(Icons.Default.Add, contentDescription = "Add card", tint = WinBatePrimary)
            }
        }
        when {
            // The full-screen spinner shows only while loading with nothing to display; a reload
            // with cards already present keeps the list visible.
            isCardsLoading && savedCards.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = WinBatePrimary)
            }
            // Reached only when the list is empty and no load is in progress.
            savedCards.isEmpty() -> Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                Text(if (isBn) "কোনো কার্ড সেভ করা নেই" else "No saved cards yet", color = WinBateTextMuted)
            }
            else -> LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Items are keyed through SavedCardItemKey with each card's id. The cast from Any?
                // needs every item to be a SavedCard. The content type goes through
                // SavedCardContentType with a selector that always yields null.
                items(
                    count = savedCards.size,
                    key = SavedCardItemKey({ (it as SavedCard).id }, savedCards),
                    contentType = SavedCardContentType(SavedCardNullContentType, savedCards)
                ) { index ->
                    val card = savedCards[index]
                    // The copy and delete callbacks are built per card, so each row acts on its
                    // own card. Delete hands over the cardToDelete holder instead of deleting at
                    // once.
                    SavedCardItem(card, isBn, onCopy = CopyCardNumber(context, card, viewModel), onDelete = SelectCardForDelete(card, cardToDelete))
                }
            }
        }
    }

    // Composed only while showAdd is true, so its fields start empty each time it opens.
    if (showAdd) AddSavedCardDialog(viewModel, isBn, onDismiss = { showAdd = false })

    // The target is captured from the holder, so the dialog text, English brand name plus
    // formatted number, and the launched delete use the same card. Confirm sets isDeleting before
    // launching, so the button is disabled at once.
    cardToDelete.value?.let { target ->
        AlertDialog(
            onDismissRequest = { if (!isDeleting.value) cardToDelete.value = null },
            title = { Text(if (isBn) "কার্ড মুছবেন?" else "Delete this card?") },
            text = { Text("${brandOf(target.method).englishName} ${FormatUtils.formatCardNumber(target.accountNumber)}") },
            confirmButton = {
                TextButton(
                    enabled = !isDeleting.value,
                    onClick = {
                        isDeleting.value = true
                        scope.launch { runDeleteSavedCard(viewModel, target, cardToDelete, isDeleting) }
                    }
                ) { Text(if (isBn) "মুছুন" else "Delete", color = WinBateDanger) }
            },
            dismissButton = {
                TextButton(onClick = { cardToDelete.value = null }) { Text(if (isBn) "বাতিল" else "Cancel") }
            }
        )
    }
}

/** One card face in its brand's colours: brand, label, number, copy and delete. */
@Composable
private fun SavedCardItem(card: SavedCard, isBn: Boolean, onCopy: () -> Unit, onDelete: () -> Unit) {
    // Resolved per card, so a card whose method matches no brand is still drawn, on the first
    // brand's colours.
    val brand = brandOf(card.method)
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Brush.linearGradient(brand.gradientColors))
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight gives the text column all the width left after the two icon buttons, keeping
        // the buttons at the end of the row.
        Column(Modifier.weight(1f)) {
            Text(if (isBn) brand.banglaName else brand.englishName, color = brand.accentColor, fontWeight = FontWeight.Bold)
            // The label line is composed only when the label is non-null and not blank.
            card.label?.takeIf { it.isNotBlank() }?.let { Text(it, color = Color.White, style = MaterialTheme.typography.bodySmall) }
            Text(
                FormatUtils.formatCardNumber(card.accountNumber),
                color = Color.White,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold
            )
        }
        IconButton(onClick = onCopy) { Icon(Icons.Default.ContentCopy, contentDescription = "Copy", tint = Color.White) }
        IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, contentDescription = "Delete", tint = Color.White) }
    }
}

/** The brand, the account number and an optional label (the brand's name when left blank). */
@Composable
private fun AddSavedCardDialog(viewModel: MainViewModel, isBn: Boolean, onDismiss: () -> Unit) {
    // Starts on the first brand, bKash, so a card can be saved without touching the chips.
    val selectedBrand = remember { mutableStateOf(cardBrands.first()) }
    val accountNumber = remember { mutableStateOf("") }
    // The label is delegated since only this composable uses it. The other holders go to
    // runAddSavedCard as MutableState objects, so the coroutine can set the error and clear the
    // submitting flag.
    var label by remember { mutableStateOf("") }
    val errorMessage = remember { mutableStateOf("") }
    val isSubmitting = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Dismissal is blocked while saving. Save is enabled as soon as the account number is not
    // blank, with no format check here.
    AlertDialog(
        onDismissRequest = { if (!isSubmitting.value) onDismiss() },
        title = { Text(if (isBn) "নতুন কার্ড যোগ করুন" else "Add a card") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Selection uses data-class equality, which compares every field of the spec.
                    cardBrands.forEach { brand ->
                        FilterChip(
                            selected = brand == selectedBrand.value,
                            onClick = { selectedBrand.value = brand },
                            label = { Text(if (isBn) brand.banglaName else brand.englishName) }
                        )
                    }
                }
                // Typing clears the error, and errors from saving appear under this field.
                WinBateTextField(
                    value = accountNumber.value,
                    onValueChange = { accountNumber.value = it; errorMessage.value = "" },
                    label = if (isBn) "অ্যাকাউন্ট নম্বর" else "Account number",
                    placeholder = "01712345678",
                    leadingIcon = Icons.Default.Phone,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    errorMessage = errorMessage.value.ifEmpty { null },
                    testTag = "card_number_input"
                )
                // Editing the label does not clear the error. On save a blank label becomes the
                // chosen brand's English name, so "  " with Nagad selected is saved as "Nagad",
                // while " Main " becomes "Main".
                WinBateTextField(
                    value = label,
                    onValueChange = { label = it },
                    label = if (isBn) "নাম (ঐচ্ছিক)" else "Label (optional)",
                    leadingIcon = Icons.AutoMirrored.Filled.Label,
                    testTag = "card_label_input"
                )
            }
        },
        confirmButton = {
            WinBatePrimaryButton(
                text = if (isBn) "সেভ করুন" else "Save",
                enabled = accountNumber.value.isNotBlank(),
                isLoading = isSubmitting.value,
                onClick = {
                    isSubmitting.value = true
                    errorMessage.value = ""
                    val finalLabel = label.trim().ifEmpty { selectedBrand.value.englishName }
                    scope.launch { runAddSavedCard(viewModel, finalLabel, onDismiss, selectedBrand, accountNumber, errorMessage, isSubmitting) }
                }
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isSubmitting.value) { Text(if (isBn) "বাতিল" else "Cancel") }
        }
    )
}

/*
 * Sends the chosen brand id, account number and label to the view model, closes the dialog on
 * success, and otherwise stores an error text for display.
 */
private suspend fun runAddSavedCard(
    model: MainViewModel,
    finalLabel: String,
    onDismiss: () -> Unit,
    selectedBrand: MutableState<CardBrandSpec>,
    accountNumber: MutableState<String>,
    errorMessage: MutableState<String>,
    isSubmitting: MutableState<Boolean>,
) {
    try {
        // The brand's id is sent, not its display name; the caller has already trimmed or
        // defaulted the label.
        model.addSavedCard(selectedBrand.value.id, accountNumber.value, finalLabel)
        // Runs only if addSavedCard returned without throwing.
        onDismiss()
    } catch (e: ApiException) {
        // An ApiException supplies its own errorMessage field for display; other exceptions go to
        // the general branch below.
        errorMessage.value = e.errorMessage
    } catch (e: Exception) {
        // Falls back to a fixed message when the exception carries no localized text.
        errorMessage.value = e.localizedMessage ?: "কার্ড সংরক্ষণ করা যায়নি।"
    } finally {
        // Runs on every outcome, so the submitting flag is always cleared.
        isSubmitting.value = false
    }
}
