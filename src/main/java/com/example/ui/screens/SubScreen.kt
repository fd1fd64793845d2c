/*
 * Names the sub-screens as plain constants that carry no data or behavior of their own.
 */
package com.example.ui.screens

enum class SubScreen {
  NONE,
  LOGIN,
  REGISTER,
  WALLET,
  FULL_DEPOSIT,
  FULL_WITHDRAW,
  REQUESTS_HISTORY,
  LEDGER_HISTORY,
  MY_BETS,
  SAVED_CARDS,
  SECURITY_CENTER,
  LIVE_SUPPORT,
  REWARDS_MISSIONS,
  MISSIONS,
  PROVIDER_GAMES,
  SPORTSBOOK,
  ;
}
