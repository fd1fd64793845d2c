/*
 * Covers the repository's money calls: payment channels, deposit and withdrawal requests, funding
 * history, gateway deposit and payout, the ledger, and turnover status. Tests sign in first where
 * the call needs the player, then script the server through on(). They check the parsed reply, the
 * JSON body or query that was sent, and for the payout the cash balance saved in the session.
 * Error cases re-register the same path with an error status and read the message carried by the
 * ApiException.
 */
package com.example.data

import com.example.body
import com.example.data.model.CreateDepositRequest
import com.example.data.model.CreateWithdrawalRequest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Payment channels, deposit and withdrawal requests, the gateway, and the player's history. */
@RunWith(RobolectricTestRunner::class)
class WalletJobsTest : DataLayerTest() {

    @Test
    fun paymentChannelsAndAServerErrorReachTheCaller() = runBlocking {
        on("GET", "payment-channels") { """{"success":true,"data":[{"id":"ch1","method":"bKash","accountNumber":"01700000000","minAmount":300}]}""" }
        assertEquals(300.0, repo.getPaymentChannels().single().minAmount!!, 0.0)

        // A 503 whose body has only an error field still reaches the caller as an ApiException
        // with that message.
        on("GET", "payment-channels", 503) { """{"error":"Maintenance"}""" }
        assertEquals("Maintenance", apiError { repo.getPaymentChannels() }.errorMessage)
    }

    @Test
    fun depositAndWithdrawalRequests() = runBlocking {
        signIn()
        on("POST", "player/request") {
            // Echoes the sent type and amount back, so the returned ids reveal which type each
            // call sent.
            val sent = body(it)
            """{"success":true,"data":{"id":"r-${sent.getString("type")}","type":"${sent.getString("type")}","amount":${sent.getDouble("amount")}}}"""
        }
        val deposit = repo.createDepositRequest(
            CreateDepositRequest(amount = 500.0, paymentMethod = "bKash", accountDetails = "01712345678", transactionRef = "TRX123")
        )
        val withdrawal = repo.createWithdrawalRequest(
            CreateWithdrawalRequest(amount = 200.0, paymentMethod = "Nagad", accountDetails = "01812345678")
        )
        // The ids show that the deposit was sent with type DEPOSIT and the withdrawal with type
        // WITHDRAWAL.
        assertEquals("r-DEPOSIT", deposit.id)
        assertEquals("r-WITHDRAWAL", withdrawal.id)
        assertEquals(200.0, withdrawal.amount, 0.0)
    }

    @Test
    fun fundingHistory() = runBlocking {
        signIn()
        on("GET", "player/request") { """{"success":true,"data":[{"id":"r1","type":"WITHDRAWAL","status":"REJECTED","rejectionReason":"Wrong number"}]}""" }
        assertEquals("Wrong number", repo.getFundingRequests().single().rejectionReason)
    }

    @Test
    fun gatewayDepositOpensThePaymentPageAndOneWithoutAPageFails() = runBlocking {
        signIn()
        on("POST", "payment/deposit") { """{"success":true,"gateway":"pay","redirectUrl":"http://pay.example/T1","trxId":"T1"}""" }
        assertEquals("T1", repo.createGatewayDeposit(500.0, "bkash", "FIRST_100").trxId)
        val sent = body(only("POST", "payment/deposit"))
        // The session player's id and the bonus offer id are both sent in the body.
        assertEquals("p1", sent.getString("playerId"))
        assertEquals("FIRST_100", sent.getString("bonusOfferId"))

        // A successful reply that carries no redirect is turned into an ApiException with a fixed
        // message.
        on("POST", "payment/deposit") { """{"success":true}""" }
        assertEquals("Failed to initiate payment gateway.", apiError { repo.createGatewayDeposit(500.0, "bkash", null) }.errorMessage)
    }

    @Test
    fun gatewayPayoutTakesTheAmountFromTheBalanceOnlyWhenPaid() = runBlocking {
        signIn()
        on("POST", "payment/payout") { """{"success":true,"transactionId":"P1"}""" }
        assertEquals("P1", repo.createGatewayPayout(200.0, "bkash", "+880 1712-345678", "").transactionId)
        val sent = body(only("POST", "payment/payout"))
        // The account number, given with a country prefix, spaces and a dash, is sent normalised
        // to local digits, and accountName is taken from the signed-in player's name.
        assertEquals("01712345678", sent.getString("accountNumber"))
        assertEquals("Rahim", sent.getString("accountName"))
        // The paid payout takes 200 off the 500 from signIn, leaving 300 in the restored wallet.
        assertEquals(300.0, sm.restoredWallet()!!.cashBalance, 0.0)

        on("POST", "payment/payout", 400) { """{"error":"Daily limit reached"}""" }
        assertEquals("Daily limit reached", apiError { repo.createGatewayPayout(100.0, "bkash", "01712345678", "R") }.errorMessage)
        // A refused payout leaves the stored balance at 300.
        assertEquals(300.0, sm.restoredWallet()!!.cashBalance, 0.0)
    }

    @Test
    fun ledgerAndTurnover() = runBlocking {
        signIn()
        on("GET", "ledger") { """{"success":true,"data":{"entries":[{"id":"l1","amount":500,"transferType":"CASH_DEPOSIT"}]}}""" }
        on("GET", "player/turnover") { """{"success":true,"data":{"ruleEnabled":true,"requiredTurnover":1000,"achievedTurnover":250,"isUnlocked":false}}""" }

        assertEquals(listOf("l1"), repo.getLedger("acc1").map { it.id })
        // The ledger is queried by the given accountId, and turnover by the session player's id.
        assertEquals("acc1", only("GET", "ledger").requestUrl?.queryParameter("accountId"))
        val turnover = repo.getTurnoverStatus()
        assertFalse(turnover.isUnlocked)
        assertEquals(250.0, turnover.achievedTurnover, 0.0)
        assertEquals("p1", only("GET", "player/turnover").requestUrl?.queryParameter("playerId"))
    }
}
