/*
 * Security centre (SubScreen.SECURITY_CENTER): whether 3FA is on, and the steps that turn it on (a
 * phone number, an OTP sent to it with a resend cooldown, the six-digit code) or off (the
 * password).
 */
package com.example.ui.screens.account

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.example.data.api.ApiException
import com.example.ui.components.SubScreenTitleBar
import com.example.ui.components.WinBatePrimaryButton
import com.example.ui.components.WinBateTextField
import com.example.ui.theme.WinBateBackground
import com.example.ui.theme.WinBateDanger
import com.example.ui.theme.WinBatePrimary
import com.example.ui.theme.WinBateSuccess
import com.example.ui.theme.WinBateSurface
import com.example.ui.theme.WinBateText
import com.example.ui.theme.WinBateTextMuted
import com.example.ui.viewmodel.MainViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun SecurityCenterScreen(viewModel: MainViewModel, onBack: () -> Unit) {
    val securityStatus by viewModel.securityStatus.collectAsState()
    val isSecurityLoading by viewModel.isSecurityLoading.collectAsState()
    val user by viewModel.user.collectAsState()
    val language by viewModel.language.collectAsState()
    val isBn = language.lowercase().startsWith("bn")
    val scope = rememberCoroutineScope()

    val phoneInput = remember { mutableStateOf("") }
    val otpSent = remember { mutableStateOf(false) }
    val cooldownSeconds = remember { mutableIntStateOf(0) }
    val otpDigits = remember { mutableStateOf(List(6) { "" }) }
    val focusRequesters = remember { List(6) { FocusRequester() } }
    val errorMessage = remember { mutableStateOf("") }
    val isSendingOtp = remember { mutableStateOf(false) }
    val isVerifyingOtp = remember { mutableStateOf(false) }
    var showDisable by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) { viewModel.loadSecurityStatus() }
    // The number on file fills the phone field until the player types one.
    LaunchedEffect(securityStatus, user) {
        if (phoneInput.value.isEmpty()) phoneInput.value = securityStatus?.phone ?: user?.phone.orEmpty()
    }
    // The resend cooldown counts down to 0, a second at a time.
    LaunchedEffect(cooldownSeconds.intValue) {
        if (cooldownSeconds.intValue > 0) {
            delay(1000L)
            cooldownSeconds.intValue -= 1
        }
    }

    Column(Modifier.fillMaxSize().background(WinBateBackground)) {
        SubScreenTitleBar(if (isBn) "সিকিউরিটি সেন্টার" else "Security centre", onBack)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            val enabled = securityStatus?.threeFactorAuthEnabled == true
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(WinBateSurface).padding(16.dp)) {
                Text(if (isBn) "থ্রি-ফ্যাক্টর যাচাই (3FA)" else "Three-factor authentication (3FA)", color = WinBateText, fontWeight = FontWeight.Bold)
                if (isSecurityLoading && securityStatus == null) {
                    CircularProgressIndicator(color = WinBatePrimary)
                } else {
                    Text(
                        text = if (enabled) (if (isBn) "চালু" else "3FA is on") else (if (isBn) "বন্ধ" else "3FA is off"),
                        color = if (enabled) WinBateSuccess else WinBateTextMuted
                    )
                    securityStatus?.maskedPhone?.let { Text(it, color = WinBateTextMuted, style = MaterialTheme.typography.bodySmall) }
                }
            }

            if (enabled) {
                WinBatePrimaryButton(text = if (isBn) "3FA বন্ধ করুন" else "Disable 3FA", onClick = { showDisable = true })
            } else if (securityStatus != null) {
                WinBateTextField(
                    value = phoneInput.value,
                    onValueChange = { phoneInput.value = it; errorMessage.value = "" },
                    label = if (isBn) "মোবাইল নম্বর" else "Mobile number",
                    placeholder = "01712345678",
                    leadingIcon = Icons.Default.Phone,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    testTag = "security_phone_input"
                )
                WinBatePrimaryButton(
                    text = when {
                        cooldownSeconds.intValue > 0 -> if (isBn) "আবার পাঠান (${cooldownSeconds.intValue}s)" else "Resend in ${cooldownSeconds.intValue}s"
                        otpSent.value -> if (isBn) "আবার পাঠান" else "Resend OTP"
                        else -> if (isBn) "ওটিপি পাঠান" else "Send OTP"
                    },
                    enabled = cooldownSeconds.intValue == 0 && phoneInput.value.isNotBlank(),
                    isLoading = isSendingOtp.value,
                    onClick = {
                        isSendingOtp.value = true
                        errorMessage.value = ""
                        scope.launch { sendSecurityOtp(viewModel, phoneInput, otpSent, cooldownSeconds, errorMessage, isSendingOtp) }
                    }
                )
                if (otpSent.value) {
                    Text(if (isBn) "৬ সংখ্যার কোডটি লিখুন" else "Enter the 6-digit code", color = WinBateTextMuted)
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        otpDigits.value.forEachIndexed { index, value ->
                            OutlinedTextField(
                                value = value,
                                onValueChange = { typed ->
                                    // One digit per cell; a typed digit moves on to the next cell.
                                    val digit = typed.filter { it.isDigit() }.takeLast(1)
                                    otpDigits.value = otpDigits.value.toMutableList().apply { set(index, digit) }
                                    errorMessage.value = ""
                                    if (digit.isNotEmpty() && index < 5) focusRequesters[index + 1].requestFocus()
                                },
                                modifier = Modifier
                                    .weight(1f)
                                    .focusRequester(focusRequesters[index])
                                    .onPreviewKeyEvent(SixDigitOtpKeyHandler(value, index, otpDigits.value, { otpDigits.value = it }, focusRequesters))
                                    .testTag("otp_cell_$index"),
                                textStyle = MaterialTheme.typography.titleMedium.copy(color = WinBateText, textAlign = TextAlign.Center),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                                singleLine = true
                            )
                        }
                    }
                    val enteredCode = otpDigits.value.joinToString("")
                    WinBatePrimaryButton(
                        text = if (isBn) "যাচাই করে চালু করুন" else "Verify and enable",
                        enabled = enteredCode.length == 6,
                        isLoading = isVerifyingOtp.value,
                        onClick = {
                            isVerifyingOtp.value = true
                            errorMessage.value = ""
                            scope.launch {
                                verifyAndEnable3fa(viewModel, phoneInput, enteredCode, otpDigits, otpSent, cooldownSeconds, errorMessage, isVerifyingOtp)
                            }
                        }
                    )
                }
            }
            if (errorMessage.value.isNotEmpty()) {
                Text(errorMessage.value, color = WinBateDanger, style = MaterialTheme.typography.bodySmall)
            }
        }
    }

    if (showDisable) DisableThreeFactorDialog(viewModel, isBn, onDismiss = { showDisable = false })
}

/** Asks for the password and turns 3FA off through disableThreeFactorSubmit. */
@Composable
private fun DisableThreeFactorDialog(viewModel: MainViewModel, isBn: Boolean, onDismiss: () -> Unit) {
    val password = remember { mutableStateOf("") }
    val errorMessage = remember { mutableStateOf("") }
    val isSubmitting = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    AlertDialog(
        onDismissRequest = { if (!isSubmitting.value) onDismiss() },
        title = { Text(if (isBn) "3FA বন্ধ করুন" else "Disable 3FA") },
        text = {
            WinBateTextField(
                value = password.value,
                onValueChange = { password.value = it; errorMessage.value = "" },
                label = if (isBn) "পাসওয়ার্ড" else "Password",
                leadingIcon = Icons.Default.Lock,
                isPassword = true,
                errorMessage = errorMessage.value.ifEmpty { null },
                testTag = "disable_3fa_password_input"
            )
        },
        confirmButton = {
            TextButton(
                enabled = password.value.isNotBlank() && !isSubmitting.value,
                onClick = {
                    isSubmitting.value = true
                    errorMessage.value = ""
                    scope.launch { disableThreeFactorSubmit(viewModel, onDismiss, password, errorMessage, isSubmitting) }
                }
            ) { Text(if (isBn) "বন্ধ করুন" else "Turn off", color = WinBateDanger) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isSubmitting.value) { Text(if (isBn) "বাতিল" else "Cancel") }
        }
    )
}

/*
 * Requests a security OTP for the entered phone number. On success it marks the OTP as sent and
 * starts a resend cooldown from the server's value. Failures go to errorMessage, and isSendingOtp
 * is cleared whatever the outcome.
 */
private suspend fun sendSecurityOtp(
    viewModel: com.example.ui.viewmodel.MainViewModel,
    phoneInput: androidx.compose.runtime.MutableState<String>,
    otpSent: androidx.compose.runtime.MutableState<Boolean>,
    cooldownSeconds: androidx.compose.runtime.MutableIntState,
    errorMessage: androidx.compose.runtime.MutableState<String>,
    isSendingOtp: androidx.compose.runtime.MutableState<Boolean>
) {
    try {
        val response = viewModel.sendSecurityOtp(phoneInput.value)
        otpSent.value = true
        // A missing cooldown defaults to 60 seconds, and coerceAtLeast(1) raises zero or negative
        // values to 1: null gives 60, 0 gives 1, and 30 stays 30.
        cooldownSeconds.intValue = (response.cooldownSeconds ?: 60).coerceAtLeast(1)
    } catch (exception: ApiException) {
        errorMessage.value = exception.errorMessage
    } catch (exception: Exception) {
        errorMessage.value = exception.localizedMessage
            ?: "\u0993\u099f\u09bf\u09aa\u09bf \u09aa\u09be\u09a0\u09be\u09a8\u09cb \u09af\u09be\u09af\u09bc\u09a8\u09bf\u0964"
    } finally {
        // Cleared in finally, so the send control is reset after success and after either caught
        // failure.
        isSendingOtp.value = false
    }
}

/*
 * Sends the phone number and entered code to viewModel.verifyAndEnable3fa. On success it resets
 * the OTP form to six empty cells, sets the sent flag to false and sets the cooldown to zero.
 * Errors go to errorMessage, and isVerifyingOtp always ends false.
 */
private suspend fun verifyAndEnable3fa(
    viewModel: com.example.ui.viewmodel.MainViewModel,
    phoneInput: androidx.compose.runtime.MutableState<String>,
    enteredCode: String,
    otpDigits: androidx.compose.runtime.MutableState<List<String>>,
    otpSent: androidx.compose.runtime.MutableState<Boolean>,
    cooldownSeconds: androidx.compose.runtime.MutableIntState,
    errorMessage: androidx.compose.runtime.MutableState<String>,
    isVerifyingOtp: androidx.compose.runtime.MutableState<Boolean>
) {
    try {
        // The form reset below runs only when this call returns without throwing, so a rejected
        // code leaves the digits in place for correction.
        viewModel.verifyAndEnable3fa(phoneInput.value, enteredCode)
        // Six empty strings, one per OTP cell.
        otpDigits.value = List(6) { "" }
        otpSent.value = false
        cooldownSeconds.intValue = 0
    } catch (exception: ApiException) {
        errorMessage.value = exception.errorMessage
    } catch (exception: Exception) {
        // The fallback text covers exceptions that have no localized message.
        errorMessage.value = exception.localizedMessage
            ?: "\u09ad\u09c7\u09b0\u09bf\u09ab\u09bf\u0995\u09c7\u09b6\u09a8 \u09ac\u09cd\u09af\u09b0\u09cd\u09a5 \u09b9\u09af\u09bc\u09c7\u099b\u09c7\u0964"
    } finally {
        isVerifyingOtp.value = false
    }
}

/*
 * Calls viewModel.disable3fa with the entered password and closes the dialog on success. On
 * failure it stores an error message, and it always clears the submitting flag at the end.
 */
private suspend fun disableThreeFactorSubmit(
    viewModel: com.example.ui.viewmodel.MainViewModel,
    onDismiss: () -> Unit,
    password: androidx.compose.runtime.MutableState<String>,
    errorMessage: androidx.compose.runtime.MutableState<String>,
    isSubmitting: androidx.compose.runtime.MutableState<Boolean>
) {
    try {
        viewModel.disable3fa(password.value)
        // Runs only if disable3fa returns without throwing, so a failed attempt keeps the dialog
        // open with its error.
        onDismiss()
    } catch (exception: ApiException) {
        errorMessage.value = exception.errorMessage
    } catch (exception: Exception) {
        // localizedMessage can be null, so a fixed fallback string is used instead.
        errorMessage.value = exception.localizedMessage
            ?: "\u09e9FA \u09a8\u09bf\u09b7\u09cd\u0995\u09cd\u09b0\u09bf\u09af\u09bc \u0995\u09b0\u09be \u09af\u09be\u09af\u09bc\u09a8\u09bf\u0964"
    } finally {
        // finally runs on every path, so the submit control is never left busy.
        isSubmitting.value = false
    }
}
