/*
 * Wraps a list of ledger entries; the list itself may be null.
 */
package com.example.data.model

data class LedgerResponse(
    val entries: List<LedgerEntry>? = null
)
