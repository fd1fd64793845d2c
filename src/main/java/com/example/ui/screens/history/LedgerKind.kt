/*
 * Six ledger entry kinds, private and so visible only in this file.
 */
package com.example.ui.screens.history

private enum class LedgerKind { Deposit, Withdrawal, Bet, Win, Bonus, Other }
