/*
 * Lists the main navigation tabs, each pairing an id, a translation key and an icon. getLabel
 * turns a tab's key into display text for the given language through I18n.
 */
package com.example.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Casino
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.ui.graphics.vector.ImageVector
import com.example.util.I18n

enum class MainTab(
  val id: String,
  val i18nKey: String,
  val icon: ImageVector,
) {
  HOME("home", "home", Icons.Default.Home),
  CASINO("casino", "casino", Icons.Default.Casino),
  SPORTS("sports", "sports", Icons.Default.EmojiEvents),
  PROMOTIONS("promotions", "promotions", Icons.Default.CardGiftcard),
  /**
   * ACCOUNT is the only tab whose id and translation key differ: its id is "profile" and its key
   * is "account".
   */
  ACCOUNT("profile", "account", Icons.Default.Person),
  ;

  fun getLabel(lang: String): String {
    return I18n.t(i18nKey, lang)
  }
}
