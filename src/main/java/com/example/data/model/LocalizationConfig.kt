/*
 * Holds language settings: default and first-priority language codes, a storage key, supported
 * languages and optional switcher UI.
 */
package com.example.data.model

data class LocalizationConfig(
    val defaultLanguage: String = "en",
    val firstPriority: String = "en",
    val storageKey: String = "winbate_lang",
    val supportedLanguages: List<SupportedLanguage> = emptyList(),
    val switcherUi: SwitcherUi? = null
)
