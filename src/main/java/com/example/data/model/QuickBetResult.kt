/*
 * Holds a placed bet and the wallet after it; either may be null.
 */
package com.example.data.model

data class QuickBetResult(
    val bet: SportsBet? = null,
    val updatedWallet: Wallet? = null,
)
