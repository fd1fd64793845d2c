/*
 * Renders the sign-in and sign-up forms as Compose functions that keep their field values in local
 * remembered state and pass submitted values to MainViewModel. Each screen checks its inputs when
 * the submit button is clicked, sets a loading flag, then launches the view model call in a
 * coroutine scope tied to the composition. The success callback clears the flag and runs the
 * caller's navigation lambda, while the error callback stores the returned text in the screen's
 * error state. The sign-in screen also observes view model state for a session open on another
 * device and shows a dialog to take it over or cancel. Moving between the two screens is left to
 * the caller through the passed lambdas.
 */
package com.example.ui.screens.auth

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockReset
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.ui.components.WinBatePrimaryButton
import com.example.ui.components.WinBateTextField
import com.example.ui.theme.WinBateBackground
import com.example.ui.theme.WinBateBorder
import com.example.ui.theme.WinBateDanger
import com.example.ui.theme.WinBatePrimary
import com.example.ui.theme.WinBatePrimaryText
import com.example.ui.theme.WinBateSurface
import com.example.ui.theme.WinBateSurfaceElevated
import com.example.ui.theme.WinBateText
import com.example.ui.theme.WinBateTextMuted
import com.example.ui.viewmodel.MainViewModel
import com.example.util.FormatUtils
import com.example.util.ValidationUtils
import kotlinx.coroutines.launch

/**
 * Shows the sign-in form plus the session-conflict dialog. Field values are held with remember, so
 * they survive recomposition but reset when the screen leaves composition or the activity is
 * recreated. onLoginSuccess is reached two ways: from the view model's success callback after a
 * form submit, or directly from the dialog's confirm button.
 */
@Composable
fun LoginScreen(
    viewModel: MainViewModel,
    onNavigateToRegister: () -> Unit,
    onLoginSuccess: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Holds either a username or a phone number; it is sent exactly as typed, untrimmed, together
    // with countryCode, so telling the two apart is left to the view model.
    var identifier by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var countryCode by remember { mutableStateOf("+880") }
    var showCountryMenu by remember { mutableStateOf(false) }
    // Null means no error. It is shown through the password field and cleared whenever either
    // input changes, so an old message never sits beside newly typed text.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // True from the start of a valid submit until the view model calls back with success or error;
    // the submit button receives it.
    var isLoading by remember { mutableStateOf(false) }

    // Coroutines launched from this scope are cancelled when LoginScreen leaves composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // collectAsState with no initial value reads a StateFlow, so each new value recomposes the
    // screen and decides whether the conflict dialog below is drawn.
    val alreadyLoggedInState by viewModel.alreadyLoggedInState.collectAsState()

    // Options for the country picker; "+880" is also the starting countryCode, so the list's first
    // entry is the default selection.
    val supportedCountryCodes = listOf("+880", "+91", "+92", "+971", "+966", "+60")

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(WinBateBackground)
            .padding(horizontal = 24.dp)
    ) {
        // Vertical scrolling keeps every control reachable when the keyboard or a short screen
        // leaves less height than the content needs.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(vertical = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Box(
                modifier = Modifier
                    .size(72.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(WinBateSurfaceElevated),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "W",
                    style = MaterialTheme.typography.displayLarge.copy(color = WinBatePrimary, fontWeight = FontWeight.Black)
                )
            }
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = "WinBate",
                color = WinBateText,
                style = MaterialTheme.typography.displayMedium.copy(fontWeight = FontWeight.Bold)
            )
            Text(
                text = "Live Sports & Casino",
                color = WinBateTextMuted,
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(modifier = Modifier.height(32.dp))

            // The picker and the identifier field share one row; the field takes weight 1f, so it
            // fills whatever width the picker leaves.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start
            ) {
                // Wrapping the button and the menu in one Box anchors the dropdown to the picker
                // button's position.
                Box(contentAlignment = Alignment.TopStart) {
                    OutlinedButton(
                        onClick = { showCountryMenu = true },
                        modifier = Modifier.height(56.dp).padding(top = 22.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.outlinedButtonColors(containerColor = WinBateSurface)
                    ) {
                        Text(text = countryCode, color = WinBateText, style = MaterialTheme.typography.labelMedium)
                    }
                    
                    // Expanded only while showCountryMenu is true; choosing a code or tapping
                    // outside sets it back to false.
                    DropdownMenu(
                        expanded = showCountryMenu,
                        onDismissRequest = { showCountryMenu = false },
                        modifier = Modifier.background(WinBateSurfaceElevated)
                    ) {
                        // Each item writes its code into countryCode, which is only read again at
                        // submit, so switching codes leaves the identifier and any error
                        // untouched.
                        supportedCountryCodes.forEach { code ->
                            DropdownMenuItem(
                                text = { Text(text = code, color = WinBateText) },
                                onClick = {
                                    countryCode = code
                                    showCountryMenu = false
                                }
                            )
                        }
                    }
                }
                Spacer(modifier = Modifier.width(8.dp))
                WinBateTextField(
                    value = identifier,
                    onValueChange = { 
                        identifier = it 
                        errorMessage = null
                    },
                    label = "Username or Phone Number",
                    placeholder = "e.g. demo_user or 01712345678",
                    leadingIcon = Icons.Default.Person,
                    modifier = Modifier.weight(1f),
                    testTag = "login_identifier_input"
                )
            }
            Spacer(modifier = Modifier.height(16.dp))
                    
            // This field is the only one given errorMessage, so a blank-input message or a view
            // model error appears under the password even when it concerns the identifier.
            WinBateTextField(
                value = password,
                onValueChange = { 
                    password = it 
                    errorMessage = null
                },
                label = "Password",
                placeholder = "Enter your password",
                isPassword = true,
                leadingIcon = Icons.Default.Lock,
                errorMessage = errorMessage,
                testTag = "login_password_input"
            )
            
            Spacer(modifier = Modifier.height(24.dp))

            WinBatePrimaryButton(
                text = "Log In",
                isLoading = isLoading,
                testTag = "login_submit_button",
                onClick = {
                    if (identifier.isBlank() || password.isBlank()) {
                        // isBlank treats whitespace-only input as empty: an identifier of "   "
                        // with any password stops here with this message and no view model call.
                        errorMessage = "Please enter both username/phone and password"
                        // Returning before isLoading is set keeps the button usable for another
                        // attempt.
                        return@WinBatePrimaryButton
                    }
                    isLoading = true
                    errorMessage = null
                    
                    scope.launch {
                        // Both callbacks reset isLoading, so one of them has to be invoked for the
                        // button to leave its loading state; onSuccess clears it before calling
                        // onLoginSuccess.
                        viewModel.login(
                            identifier = identifier,
                            pass = password,
                            countryCode = countryCode,
                        ).onSuccess {
                                isLoading = false
                                onLoginSuccess()
                        }.onFailure {
                                errorMessage = it.message
                                isLoading = false
                        }
                    }
                }
            )

            Spacer(modifier = Modifier.height(20.dp))
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Text(
                    text = "Don't have an account? ",
                    color = WinBateTextMuted,
                    style = MaterialTheme.typography.bodyMedium
                )
                // The test tag lets UI tests find and tap this link.
                Text(
                    text = "Register",
                    style = MaterialTheme.typography.bodyMedium.copy(color = WinBatePrimary, fontWeight = FontWeight.Bold),
                    modifier = Modifier
                        .clickable { onNavigateToRegister() }
                        .testTag("navigate_to_register")
                )
            }
            
            Spacer(modifier = Modifier.height(16.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Fills both fields with fixed test credentials and clears any error but does not
                // submit; the user still presses Log In.
                OutlinedButton(
                    onClick = {
                        identifier = "demo_user"
                        password = "YOUR_TEST_PASSWORD"
                        errorMessage = null
                    },
                    modifier = Modifier.weight(1f).height(38.dp),
                    shape = RoundedCornerShape(8.dp),
                    contentPadding = PaddingValues(0.dp)
                ) {
                    Text("Test User", style = MaterialTheme.typography.labelLarge)
                }
                // Only calls the view model; the dialog below appears if the observed state's show
                // flag becomes true.
                OutlinedButton(
                    onClick = {
                        viewModel.triggerTestAlreadyLoggedIn()
                    },
                    modifier = Modifier.weight(1f).height(38.dp),
                    shape = RoundedCornerShape(8.dp),
                    contentPadding = PaddingValues(0.dp)
                ) {
                    Text("Test Logged In", style = MaterialTheme.typography.labelLarge)
                }
            }
            
            Spacer(modifier = Modifier.height(16.dp))
            // appConfig's current value is read at tap time rather than observed, so the link
            // opens whatever address the config holds at that moment.
            Text(
                text = "Forgot password? Contact Support",
                style = MaterialTheme.typography.bodySmall.copy(color = WinBateTextMuted),
                modifier = Modifier.clickable {
                    // Falls back to the default support channel when no config is loaded
                    val telegram = viewModel.appConfig.value?.support?.telegram ?: "https://t.me/ExampleSupport"
                    // An ACTION_VIEW intent with the parsed URI lets the system choose an app that
                    // can open that address.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(telegram))
                    context.startActivity(intent)
                }
            )
        }

        // The dialog depends only on the observed state's show flag, independent of isLoading or
        // the form fields.
        if (alreadyLoggedInState.show) {
            // Confirm calls confirmForceLogin and then onLoginSuccess in the same click handler,
            // so navigation does not wait for a callback from the view model the way the form's
            // submit does.
            AlertDialog(
                onDismissRequest = { viewModel.dismissAlreadyLoggedIn() },
                containerColor = WinBateSurfaceElevated,
                title = {
                    Text(
                        text = "এই অ্যাকাউন্ট অন্য ডিভাইসে লগইন আছে (WinBate)",
                        fontWeight = FontWeight.Bold
                    )
                },
                text = {
                    Column(verticalArrangement = Arrangement.Top) {
                        // ifBlank substitutes the English prompt when the state's message is empty
                        // or whitespace, e.g. "" or "  ".
                        Text(
                            text = alreadyLoggedInState.message.ifBlank { "This account is currently logged in on another device. Do you want to log out the other device and continue signing in here?" },
                            color = WinBateText,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        // The active device's address, when the state names one.
                        if (alreadyLoggedInState.activeIp != null) {
                            Spacer(Modifier.height(8.dp))
                            Text(
                                text = "Active device: ${alreadyLoggedInState.activeIp}",
                                color = WinBateTextMuted,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        // The last-active line appears only when the state carries a value, which
                        // FormatUtils.formatRelativeTime turns into relative text.
                        if (alreadyLoggedInState.activeLastActive != null) {
                            Spacer(Modifier.height(8.dp))
                            Text(
                                text = "Last active: ${FormatUtils.formatRelativeTime(alreadyLoggedInState.activeLastActive)}",
                                color = WinBateTextMuted,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                },
                confirmButton = {
                    Button(
                        onClick = {
                            viewModel.confirmForceLogin()
                            onLoginSuccess()
                        },
                        colors = ButtonDefaults.buttonColors(containerColor = WinBatePrimary)
                    ) {
                        Text("এগিয়ে যান (নতুন ডিভাইসে লগইন)", fontWeight = FontWeight.Bold)
                    }
                },
                dismissButton = {
                    TextButton(onClick = { viewModel.dismissAlreadyLoggedIn() }) {
                        // This button calls the same handler as onDismissRequest, so cancelling
                        // and tapping outside behave alike and leave the typed fields as they
                        // were.
                        Text("বাতিল", fontWeight = FontWeight.Bold)
                    }
                }
            )
        }
    }
}

/**
 * Shows the sign-up form, validates it locally on submit, and sends the cleaned values to
 * viewModel.register. The view model is only reached after every local check passes; its error
 * text then replaces the local message in the same state.
 */
@Composable
fun RegisterScreen(
    viewModel: MainViewModel,
    onNavigateToLogin: () -> Unit,
    onRegisterSuccess: () -> Unit,
    initialReferralCode: String? = null,
    modifier: Modifier = Modifier
) {
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    // Nothing in RegisterScreen reassigns this, so it stays "+880" for the phone normalization at
    // submit and for the register call.
    var countryCode by remember { mutableStateOf("+880") }
    // initialReferralCode seeds the field only on first composition; remember has no key, so a
    // later change to the argument does not replace what is in the field. A null argument becomes
    // an empty string.
    var referralCode by remember { mutableStateOf(initialReferralCode ?: "") }
    // Must be true for submit to get past validation; flipped by the checkbox and by tapping
    // anywhere in its row.
    var isAgeConfirmed by remember { mutableStateOf(false) }
    // No text field receives this value; it is shown in the standalone message above the submit
    // button.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var isLoading by remember { mutableStateOf(false) }
    // Coroutines launched from this scope are cancelled when RegisterScreen leaves composition.
    val scope = rememberCoroutineScope()

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(WinBateBackground)
            .padding(horizontal = 24.dp)
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(vertical = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Text(
                text = "Create Account",
                color = WinBateText,
                style = MaterialTheme.typography.displayMedium.copy(fontWeight = FontWeight.Bold)
            )
            Text(
                text = "Join WinBate and start playing instantly",
                color = WinBateTextMuted,
                style = MaterialTheme.typography.bodyMedium
            )

            Spacer(modifier = Modifier.height(24.dp))

            // The username is sanitized only at submit; the field keeps showing the text as typed.
            WinBateTextField(
                value = username,
                onValueChange = { 
                    username = it 
                    errorMessage = null
                },
                label = "Username",
                placeholder = "Min 3 characters",
                leadingIcon = Icons.Default.Person,
                testTag = "register_username_input"
            )
            
            Spacer(modifier = Modifier.height(14.dp))

            // Optional; left blank it is sent to register as null, see the normalization at
            // submit.
            WinBateTextField(
                value = phone,
                onValueChange = { 
                    phone = it 
                    errorMessage = null
                },
                label = "Phone Number (Optional)",
                placeholder = "e.g. 01712345678",
                leadingIcon = Icons.Default.Phone,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                testTag = "register_phone_input"
            )
            
            Spacer(modifier = Modifier.height(14.dp))

            WinBateTextField(
                value = password,
                onValueChange = { 
                    password = it 
                    errorMessage = null
                },
                label = "Password",
                placeholder = "Min 6 characters",
                isPassword = true,
                leadingIcon = Icons.Default.Lock,
                testTag = "register_password_input"
            )
            
            Spacer(modifier = Modifier.height(14.dp))

            WinBateTextField(
                value = confirmPassword,
                onValueChange = { 
                    confirmPassword = it 
                    errorMessage = null
                },
                label = "Confirm Password",
                placeholder = "Re-enter your password",
                isPassword = true,
                leadingIcon = Icons.Default.LockReset,
                testTag = "register_confirm_password_input"
            )

            Spacer(modifier = Modifier.height(14.dp))

            // Unlike the other fields, editing this one does not clear errorMessage, and its value
            // goes to register as typed, an empty string included rather than null.
            WinBateTextField(
                value = referralCode,
                onValueChange = { 
                    referralCode = it 
                },
                label = "Referral Code (Optional)",
                placeholder = "Agent or friend referral code",
                leadingIcon = Icons.Default.CardGiftcard,
                testTag = "register_referral_input"
            )

            Spacer(modifier = Modifier.height(18.dp))

            // The row's clickable toggles isAgeConfirmed and the Checkbox sets it through
            // onCheckedChange, so a tap on the text and a tap on the box both change the same
            // state.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { isAgeConfirmed = !isAgeConfirmed }
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Checkbox(
                    checked = isAgeConfirmed,
                    onCheckedChange = { isAgeConfirmed = it },
                    colors = CheckboxDefaults.colors(
                        checkedColor = WinBatePrimary,
                        uncheckedColor = WinBateBorder,
                        checkmarkColor = WinBatePrimaryText
                    )
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = "I confirm that I am 18 years of age or older and accept the Terms & Conditions.",
                    color = WinBateText,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            // Shown only while errorMessage is non-null; editing the username, phone, password or
            // confirmation hides it again.
            if (errorMessage != null) {
                Spacer(Modifier.height(12.dp))
                // The !! is needed because errorMessage is a delegated var, which Kotlin cannot
                // smart-cast even straight after the null check.
                Text(
                    text = errorMessage!!,
                    color = WinBateDanger,
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center
                )
            }

            Spacer(modifier = Modifier.height(24.dp))

            WinBatePrimaryButton(
                text = "Create Account",
                isLoading = isLoading,
                testTag = "register_submit_button",
                onClick = {
                    val cleanUsername = ValidationUtils.sanitizeUsername(username)
                    if (!ValidationUtils.isValidUsername(cleanUsername)) {
                        // Checks run in a fixed order and stop at the first failure, so only one
                        // message shows at a time: a too-short username with mismatched passwords
                        // reports only the username. The check runs on the sanitized username, so
                        // text that sanitizes into an invalid value fails here even if the typed
                        // text looked long enough.
                        errorMessage = "Username must be at least 3 characters."
                        return@WinBatePrimaryButton
                    }
                    if (!ValidationUtils.isValidPassword(password)) {
                        // The password is checked and later sent as typed, without any sanitizing.
                        errorMessage = "Password must be at least 6 characters."
                        return@WinBatePrimaryButton
                    }
                    if (password != confirmPassword) {
                        // An exact string comparison: "secret1" against "secret1 " fails here
                        // because the trailing space counts.
                        errorMessage = "Passwords do not match."
                        return@WinBatePrimaryButton
                    }
                    if (!isAgeConfirmed) {
                        // The age confirmation is checked last, so field problems are reported
                        // before the checkbox is.
                        errorMessage = "You must confirm that you are 18 or older."
                        return@WinBatePrimaryButton
                    }

                    isLoading = true
                    errorMessage = null
                    
                    // Normalize the optional phone number; empty results are sent as null
                    val trimmedPhoneForValidation = phone.trim()
                    val normalizedPhoneToStore = if (trimmedPhoneForValidation.isNotEmpty()) {
                        // With "+880" the trimmed phone goes through sanitizeBdPhoneNumber, and an
                        // empty result becomes null so register receives no phone rather than "".
                        if (countryCode == "+880") {
                            val clean = ValidationUtils.sanitizeBdPhoneNumber(trimmedPhoneForValidation)
                            clean.ifEmpty { null }
                        } else {
                            trimmedPhoneForValidation.replace(Regex("[^0-9]"), "").ifEmpty { null }
                        }
                    } else {
                        // Blank or whitespace-only input such as "   " trims to empty and skips
                        // sanitizing entirely.
                        null
                    }
                    
                    scope.launch {
                        // Sends cleanUsername rather than the typed text, plus countryCode even
                        // when phone is null. Both callbacks reset isLoading, with onSuccess doing
                        // so before calling onRegisterSuccess.
                        viewModel.register(
                            username = cleanUsername,
                            phone = normalizedPhoneToStore,
                            pass = password,
                            countryCode = countryCode,
                            parentId = referralCode,
                        ).onSuccess {
                                isLoading = false
                                onRegisterSuccess()
                        }.onFailure {
                                errorMessage = it.message
                                isLoading = false
                        }
                    }
                }
            )

            Spacer(modifier = Modifier.height(20.dp))
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Text(
                    text = "Already have an account? ",
                    color = WinBateTextMuted,
                    style = MaterialTheme.typography.bodyMedium
                )
                // Only calls onNavigateToLogin; the form's remembered state is dropped once this
                // screen leaves composition.
                Text(
                    text = "Log In",
                    style = MaterialTheme.typography.bodyMedium.copy(color = WinBatePrimary, fontWeight = FontWeight.Bold),
                    modifier = Modifier.clickable { onNavigateToLogin() }
                )
            }
        }
    }
}
