/*
 * Pairs an agent Player with a Wallet. Both default to null, so either may be absent.
 */
package com.example.data.model

data class UserWalletItem(
    val agent: Player? = null,
    val wallet: Wallet? = null
)
