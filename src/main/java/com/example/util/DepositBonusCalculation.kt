/*
 * Carries one deposit bonus result: the amounts and the offer applied, if any.
 */
package com.example.util

data class DepositBonusCalculation(
    val depositAmount: Double,
    val bonusAmount: Double,
    val totalBalance: Double,
    val appliedOffer: DepositBonusOffer?,
)
