/*
 * Checks calculateDepositBonus against two built-in offers looked up by id in
 * DEPOSIT_BONUS_OFFERS. The expected DepositBonusCalculation lists deposit, bonus, total and
 * offer, in that order.
 */
package com.example.util

import com.example.util.HomeCatalogUtils.DEPOSIT_BONUS_OFFERS
import com.example.util.HomeCatalogUtils.calculateDepositBonus
import org.junit.Assert.assertEquals
import org.junit.Test

class DepositBonusCalculationTest {
    private val welcome = DEPOSIT_BONUS_OFFERS.first { it.id == "FIRST_100" }
    private val vip = DEPOSIT_BONUS_OFFERS.first { it.id == "VIP_15" }

    @Test
    fun theBonusIsTheOfferRateRoundedHalfUpToCents() {
        // The welcome offer doubles 500 to a total of 1000. For the VIP offer, 333.33 must yield a
        // bonus of exactly 50.0 after cent rounding, and the total adds that rounded bonus to the
        // deposit.
        assertEquals(DepositBonusCalculation(500.0, 500.0, 1000.0, welcome), calculateDepositBonus(500.0, welcome))
        assertEquals(DepositBonusCalculation(333.33, 50.0, 383.33, vip), calculateDepositBonus(333.33, vip))
    }

    @Test
    fun noOfferOrABadAmountGivesNoBonus() {
        // With no offer the deposit is kept, the bonus is zero and the offer is null. A NaN or
        // negative deposit zeroes all three amounts but still keeps the offer.
        assertEquals(DepositBonusCalculation(500.0, 0.0, 500.0, null), calculateDepositBonus(500.0, null))
        assertEquals(DepositBonusCalculation(0.0, 0.0, 0.0, vip), calculateDepositBonus(Double.NaN, vip))
        assertEquals(DepositBonusCalculation(0.0, 0.0, 0.0, vip), calculateDepositBonus(-10.0, vip))
    }
}
