/*
 * Describes one ledger movement of an amount from a debit account to a credit account, with each
 * side's resulting balance.
 */
package com.example.data.model

/**
 * Only id is required; every other field has a default.
 */
data class LedgerEntry(
    val id: String,
    val transactionId: String? = null,
    val debitAccountId: String? = null,
    val creditAccountId: String? = null,
    val amount: Double = 0.0,
    val currency: String = "BDT",
    val transferType: String = "CASH_DEPOSIT",
    val referenceType: String? = null,
    val referenceId: String? = null,
    val reason: String? = null,
    val resultingBalanceDebit: Double? = null,
    val resultingBalanceCredit: Double? = null,
    val timestamp: String? = null
)
