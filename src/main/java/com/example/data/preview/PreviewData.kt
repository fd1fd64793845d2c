/*
 * Builds a fixed, interlinked set of sample model objects, plus a self-contained HTML slot page,
 * for use in UI previews. Nothing is loaded or computed at runtime: every value is a literal held
 * by one singleton object. The samples agree with one another. The player's id reappears as the
 * wallet owner and in the funding requests and ledger entries, and the approved deposit feeds both
 * the turnover figures and the first ledger row. The ledger's running credit balance ends at the
 * wallet's cash balance, so changing one amount usually means changing the matching amounts in the
 * other lists.
 */
package com.example.data.preview

import com.example.data.model.AppConfig
import com.example.data.model.BrandConfig
import com.example.data.model.CasinoGame
import com.example.data.model.DefaultsConfig
import com.example.data.model.FeaturesConfig
import com.example.data.model.FundingRequest
import com.example.data.model.LedgerEntry
import com.example.data.model.MaintenanceConfig
import com.example.data.model.Odds
import com.example.data.model.PaymentChannel
import com.example.data.model.Player
import com.example.data.model.SportsBet
import com.example.data.model.SportsbookEvent
import com.example.data.model.SupportConfig
import com.example.data.model.TurnoverRuleConfig
import com.example.data.model.TurnoverStatus
import com.example.data.model.Vendor
import com.example.data.model.VersionConfig
import com.example.data.model.Wallet

/**
 * Pre-defined sample datasets for previews of components and screens.
 */
object PreviewData {

    /**
     * Sample configuration with maintenance off, all four feature flags on, and the latest and
     * minimum versions equal, so a preview using it shows the normal, unrestricted state rather
     * than an update or maintenance screen. Its turnover multiplier of 1.0 is the same one
     * defaultTurnover uses, and its currency and country code match those of defaultUser.
     */
    val defaultConfig = AppConfig(
        brand = BrandConfig(name = "Playfield", domain = "playfield.example", webUrl = "https://playfield.example"),
        version = VersionConfig(
            latestVersion = "1.0.0",
            minVersion = "1.0.0",
            androidUpdateUrl = "https://playfield.example/app/playfield.apk"
        ),
        maintenance = MaintenanceConfig(enabled = false, message = "We are upgrading our systems. Please check back shortly."),
        support = SupportConfig(telegram = "https://t.me/PLAYFIELDHELP", whatsapp = "", email = "support@playfield.example"),
        features = FeaturesConfig(casino = true, sportsbook = true, deposit = true, withdrawal = true),
        defaults = DefaultsConfig(
            currency = "BDT",
            countryCode = "+880",
            supportedCountryCodes = listOf("+880", "+91", "+92", "+971", "+966", "+60")
        ),
        turnoverRule = TurnoverRuleConfig(enabled = true, multiplier = 1.0, description = "1.0x deposit wagering required before withdrawal"),
        serverTime = "2026-11-03T10:00:00.000Z"
    )

    /**
     * Sample end-user account. Its id is the key that defaultWallet, defaultFundingRequests and
     * defaultLedgerEntries point back to. Its parentId is the agent account that appears as the
     * counterparty in those lists, so renaming either id means updating every reference as well.
     */
    val defaultUser = Player(
        id = "player_rahim",
        username = "rahim",
        name = "Rahim",
        email = "rahim@playfield.example",
        role = "END_USER",
        parentId = "agent_super_admin",
        geo = "BD",
        currency = "BDT",
        status = "ACTIVE",
        phone = "01712345678",
        countryCode = "+880",
        createdAt = "2026-11-03T10:00:00.000Z"
    )

    /**
     * The balance of 1250.50 equals the last resultingBalanceCredit in defaultLedgerEntries: 0 +
     * 1000 deposit − 100 bet + 350.50 payout. The pending 500 withdrawal in defaultFundingRequests
     * is not subtracted from it.
     */
    val defaultWallet = Wallet(
        agentId = "player_rahim",
        cashBalance = 1250.50,
        currency = "BDT",
        updatedAt = "2026-11-03T10:05:00.000Z"
    )

    /**
     * These figures are derived from one another. Required turnover is totalDeposited 1000 ×
     * multiplier 1.0 = 1000, and remaining is 1000 − achieved 350 = 650. The progress percentage
     * is 350 / 1000 × 100 = 35.0. isUnlocked stays false because the remaining amount is above
     * zero. The deposited total matches the single approved deposit, req_1.
     */
    val defaultTurnover = TurnoverStatus(
        ruleEnabled = true,
        totalDeposited = 1000.00,
        requiredTurnover = 1000.00,
        achievedTurnover = 350.00,
        remainingTurnover = 650.00,
        turnoverMultiplier = 1.0,
        isUnlocked = false,
        progressPercent = 35.0,
        currency = "BDT"
    )

    /**
     * Vendor codes are the same strings used as vendorCode on defaultCasinoGames, mixed casing
     * included, so matching on the code joins a game to its vendor. The last vendor has no games
     * in that list, which gives previews a vendor with an empty game set.
     */
    val defaultVendors = listOf(
        Vendor(vendorCode = "Jili", vendorName = "JILI Games", type = "SLOTS"),
        Vendor(vendorCode = "slot-pragmatic", vendorName = "Pragmatic Play", type = "SLOTS"),
        Vendor(vendorCode = "Evolution", vendorName = "Evolution Gaming", type = "LIVE"),
        Vendor(vendorCode = "Spribe", vendorName = "Spribe Gaming", type = "CRASH"),
        Vendor(vendorCode = "PGSoft", vendorName = "PG Soft", type = "SLOTS")
    )

    /**
     * Nine games across the SLOTS, CRASH, LIVE and TABLE categories, with rtp given as a
     * percentage such as 97.0, not as a fraction. The provider text is an uppercase display label
     * that differs from vendorName, so grouping games by vendor has to use vendorCode. Ids use
     * several different prefixes, and some games share one image URL, so an image does not
     * identify a game.
     */
    val defaultCasinoGames = listOf(
        CasinoGame(id = "prov_65f1c2a9e4b0a1b2c3d4e5f6", title = "Super Ace", provider = "JILI", category = "SLOTS", rtp = 97.0, imageUrl = "https://images.unsplash.com/photo-1518609878373-06d740f60d8b?w=400&q=80", vendorCode = "Jili", gameCode = "super_ace"),
        CasinoGame(id = "syn_slot-pragmatic_vs20olympgate", title = "Gates of Olympus", provider = "PRAGMATIC PLAY", category = "SLOTS", rtp = 96.5, imageUrl = "https://images.unsplash.com/photo-1596838132731-3301c3fd4317?w=400&q=80", vendorCode = "slot-pragmatic", gameCode = "vs20olympgate"),
        CasinoGame(id = "game_sweet_bonanza", title = "Sweet Bonanza", provider = "PRAGMATIC PLAY", category = "SLOTS", rtp = 96.48, imageUrl = "https://images.unsplash.com/photo-1563245372-f21724e3856d?w=400&q=80", vendorCode = "slot-pragmatic", gameCode = "sweet_bonanza"),
        CasinoGame(id = "game_aviator", title = "Aviator", provider = "SPRIBE", category = "CRASH", rtp = 97.0, imageUrl = "https://images.unsplash.com/photo-1540959733332-eab4deabeeaf?w=400&q=80", vendorCode = "Spribe", gameCode = "aviator"),
        CasinoGame(id = "game_crazy_time", title = "Crazy Time Live", provider = "EVOLUTION", category = "LIVE", rtp = 96.08, imageUrl = "https://images.unsplash.com/photo-1511193311914-0346f16efe90?w=400&q=80", vendorCode = "Evolution", gameCode = "crazy_time"),
        CasinoGame(id = "game_fortune_gems", title = "Fortune Gems", provider = "JILI", category = "SLOTS", rtp = 97.2, imageUrl = "https://images.unsplash.com/photo-1607604276583-eef5d076aa5f?w=400&q=80", vendorCode = "Jili", gameCode = "fortune_gems"),
        CasinoGame(id = "game_roulette_vip", title = "Lightning Roulette", provider = "EVOLUTION", category = "LIVE", rtp = 97.3, imageUrl = "https://images.unsplash.com/photo-1606167668584-78701c57f13d?w=400&q=80", vendorCode = "Evolution", gameCode = "lightning_roulette"),
        CasinoGame(id = "game_blackjack_pro", title = "Blackjack VIP", provider = "EVOLUTION", category = "TABLE", rtp = 99.28, imageUrl = "https://images.unsplash.com/photo-1518609878373-06d740f60d8b?w=400&q=80", vendorCode = "Evolution", gameCode = "blackjack_vip"),
        CasinoGame(id = "game_baccarat_speed", title = "Speed Baccarat", provider = "EVOLUTION", category = "TABLE", rtp = 98.94, imageUrl = "https://images.unsplash.com/photo-1596838132731-3301c3fd4317?w=400&q=80", vendorCode = "Evolution", gameCode = "speed_baccarat")
    )

    /**
     * The two cricket events have draw = null and the two football events carry draw odds, so
     * previews cover both two-way and three-way markets. One event is LIVE and three are UPCOMING.
     * Odds are decimal: the stake times the odds gives the return, as defaultRecentBets shows.
     */
    val defaultSportsEvents = listOf(
        SportsbookEvent(
            id = "evt_1",
            sport = "Cricket",
            league = "BPL (Bangladesh Premier League)",
            homeTeam = "Dhaka Dominators",
            awayTeam = "Chattogram Challengers",
            startTime = "2026-11-03T14:00:00.000Z",
            status = "LIVE",
            odds = Odds(homeWin = 1.85, draw = null, awayWin = 2.05)
        ),
        SportsbookEvent(
            id = "evt_2",
            sport = "Cricket",
            league = "BPL (Bangladesh Premier League)",
            homeTeam = "Fortune Barishal",
            awayTeam = "Sylhet Strikers",
            startTime = "2026-11-03T18:30:00.000Z",
            status = "UPCOMING",
            odds = Odds(homeWin = 1.72, draw = null, awayWin = 2.15)
        ),
        SportsbookEvent(
            id = "evt_3",
            sport = "Football",
            league = "UEFA Champions League",
            homeTeam = "Real Madrid",
            awayTeam = "Barcelona",
            startTime = "2026-11-04T20:00:00.000Z",
            status = "UPCOMING",
            odds = Odds(homeWin = 2.10, draw = 3.40, awayWin = 3.10)
        ),
        SportsbookEvent(
            id = "evt_4",
            sport = "Football",
            league = "English Premier League",
            homeTeam = "Arsenal",
            awayTeam = "Chelsea",
            startTime = "2026-11-04T16:30:00.000Z",
            status = "UPCOMING",
            odds = Odds(homeWin = 1.95, draw = 3.60, awayWin = 3.80)
        )
    )

    /**
     * Each potentialPayout is odds × stake: 1.85 × 100 = 185.0 and 1.90 × 200 = 380.0. The first
     * bet refers to evt_1 in defaultSportsEvents and matches ledger entry le_2. The second points
     * to an event id that is not in that list. It is the only bet with a payout, which equals its
     * potential payout because its status is WON.
     */
    val defaultRecentBets = listOf(
        SportsBet(
            id = "bet_1",
            eventId = "evt_1",
            matchName = "Dhaka vs Chattogram",
            selection = "HOME",
            odds = 1.85,
            stake = 100.0,
            potentialPayout = 185.0,
            status = "PENDING",
            createdAt = "2026-11-03T10:00:00.000Z"
        ),
        SportsBet(
            id = "bet_prev_won",
            eventId = "evt_prev",
            matchName = "Comilla vs Rangpur",
            selection = "HOME",
            odds = 1.90,
            stake = 200.0,
            potentialPayout = 380.0,
            status = "WON",
            createdAt = "2026-11-02T16:00:00.000Z",
            payout = 380.0
        )
    )

    /**
     * Five channels, each accepting amounts within a min–max range. Four are in BDT with a minimum
     * of 200 and a maximum of 20000 or 25000, while the last uses USDT with a range of 1000 to
     * 500000. The fourth channel passes no instructions and so relies on the constructor's default
     * for that field. The third account number has twelve digits, matching its own instruction
     * text.
     */
    val defaultPaymentChannels = listOf(
        PaymentChannel(id = "ch_1", method = "bKash", type = "SEND_MONEY", accountNumber = "01700000000", accountName = "Playfield Agent", minAmount = 200.0, maxAmount = 25000.0, currency = "BDT", isActive = true, instructions = "Send Money to this personal agent number and enter the TrxID."),
        PaymentChannel(id = "ch_2", method = "Nagad", type = "CASH_OUT", accountNumber = "01800000000", accountName = "Playfield Merchant", minAmount = 200.0, maxAmount = 25000.0, currency = "BDT", isActive = true, instructions = "Cash Out to this merchant number and input the TrxID."),
        PaymentChannel(id = "ch_3", method = "Rocket", type = "SEND_MONEY", accountNumber = "019000000009", accountName = "Playfield Rocket Agent", minAmount = 200.0, maxAmount = 20000.0, currency = "BDT", isActive = true, instructions = "12-digit account number (11 digits + 1 check digit)."),
        PaymentChannel(id = "ch_4", method = "Upay", type = "SEND_MONEY", accountNumber = "01600000000", accountName = "Playfield Upay Agent", minAmount = 200.0, maxAmount = 20000.0, currency = "BDT", isActive = true),
        PaymentChannel(id = "ch_5", method = "USDT (TRC20)", type = "SEND_MONEY", accountNumber = "TX9abcDEF1234567890ghijklmnopqrstu", accountName = "Playfield Crypto Vault", minAmount = 1000.0, maxAmount = 500000.0, currency = "USDT", isActive = true, instructions = "Transfer USDT on TRON (TRC20) network only.")
    )

    /**
     * One approved deposit and one pending withdrawal for the sample player, both handled by the
     * parent agent. Only the approved request has processedAt set, and it is mirrored in the
     * ledger as le_1 through referenceId. The deposit carries a transactionRef, while the
     * withdrawal instead carries accountDetails, set to the player's phone number.
     */
    val defaultFundingRequests = listOf(
        FundingRequest(
            id = "req_1",
            playerId = "player_rahim",
            playerName = "Rahim",
            agentId = "agent_super_admin",
            type = "DEPOSIT",
            amount = 1000.0,
            currency = "BDT",
            paymentMethod = "bKash",
            transactionRef = "9ABC1DEF2G",
            status = "APPROVED",
            createdAt = "2026-11-03T10:10:00.000Z",
            processedAt = "2026-11-03T10:20:00.000Z"
        ),
        FundingRequest(
            id = "req_2",
            playerId = "player_rahim",
            playerName = "Rahim",
            agentId = "agent_super_admin",
            type = "WITHDRAWAL",
            amount = 500.0,
            currency = "BDT",
            paymentMethod = "bKash",
            accountDetails = "01712345678",
            status = "PENDING",
            createdAt = "2026-11-03T11:00:00.000Z"
        )
    )

    /**
     * Each row moves amount from debitAccountId to creditAccountId, and the player's running
     * balance can be traced through them. In le_1 the player is credited, 0 + 1000 = 1000. In le_2
     * the player is the debit side, 1000 − 100 = 900. In le_3 the player is credited again, 900 +
     * 350.50 = 1250.50. The agent-side balances are 0.0 in all three rows. Each referenceType and
     * referenceId names the source: a funding request, a sports bet, or a casino spin id that
     * appears nowhere else here.
     */
    val defaultLedgerEntries = listOf(
        LedgerEntry(
            id = "le_1",
            transactionId = "tx_1",
            debitAccountId = "agent_super_admin",
            creditAccountId = "player_rahim",
            amount = 1000.0,
            currency = "BDT",
            transferType = "CASH_DEPOSIT",
            referenceType = "TRANSFER",
            referenceId = "req_1",
            reason = "Deposit approved",
            resultingBalanceDebit = 0.0,
            resultingBalanceCredit = 1000.0,
            timestamp = "2026-11-03T10:20:00.000Z"
        ),
        LedgerEntry(
            id = "le_2",
            transactionId = "tx_2",
            debitAccountId = "player_rahim",
            creditAccountId = "agent_super_admin",
            amount = 100.0,
            currency = "BDT",
            transferType = "BET_DEBIT",
            referenceType = "SPORTSBOOK",
            referenceId = "bet_1",
            reason = "Bet placed on Dhaka vs Chattogram",
            resultingBalanceDebit = 900.0,
            resultingBalanceCredit = 0.0,
            timestamp = "2026-11-03T10:25:00.000Z"
        ),
        LedgerEntry(
            id = "le_3",
            transactionId = "tx_3",
            debitAccountId = "agent_super_admin",
            creditAccountId = "player_rahim",
            amount = 350.50,
            currency = "BDT",
            transferType = "BET_PAYOUT",
            referenceType = "CASINO",
            referenceId = "spin_99",
            reason = "Super Ace Big Win",
            resultingBalanceDebit = 0.0,
            resultingBalanceCredit = 1250.50,
            timestamp = "2026-11-03T10:45:00.000Z"
        )
    )

    /**
     * Self-contained HTML page shown in place of a real game, kept as a compile-time constant raw
     * string, so its text, leading newline and indentation included, is used exactly as written.
     * The script only changes text and colours on the page. spin() ignores taps while a spin is
     * running, swaps in random symbols every 70 ms, and stops after the 16th tick (counter > 15),
     * roughly 1.1 seconds. A spin wins when Math.random() > 0.4, about 60% of the time, and all
     * three reels then show one symbol with a fixed prize message. The title and provider are
     * fixed text.
     */
    const val DEMO_GAME_HTML = """
<!DOCTYPE html>
<html>
<head>
<meta name="viewport" content="width=device-width, initial-scale=1.0, user-scalable=no">
<style>
  body {
    margin: 0;
    padding: 20px;
    background: radial-gradient(circle at center, #1E293B 0%, #0B0F19 100%);
    color: #F8FAFC;
    font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, sans-serif;
    display: flex;
    flex-direction: column;
    align-items: center;
    justify-content: center;
    min-height: 90vh;
    box-sizing: border-box;
    text-align: center;
  }
  .title {
    font-size: 26px;
    font-weight: 800;
    color: #FACC15;
    text-shadow: 0 0 20px rgba(250,204,21,0.4);
    margin-bottom: 4px;
  }
  .provider {
    font-size: 13px;
    color: #94A3B8;
    text-transform: uppercase;
    letter-spacing: 2px;
    margin-bottom: 24px;
  }
  .slots-box {
    display: flex;
    gap: 12px;
    background: #131B2E;
    padding: 20px;
    border-radius: 20px;
    border: 2px solid #CA8A04;
    box-shadow: 0 10px 30px rgba(0,0,0,0.6);
    margin-bottom: 24px;
  }
  .reel {
    width: 70px;
    height: 90px;
    background: #0B0F19;
    border-radius: 12px;
    display: flex;
    align-items: center;
    justify-content: center;
    font-size: 42px;
    border: 1px solid #26324A;
    box-shadow: inset 0 0 10px rgba(0,0,0,0.8);
    transition: transform 0.2s;
  }
  .spin-btn {
    background: linear-gradient(135deg, #FACC15, #CA8A04);
    color: #0B0F19;
    border: none;
    font-size: 18px;
    font-weight: 800;
    padding: 16px 48px;
    border-radius: 12px;
    cursor: pointer;
    box-shadow: 0 6px 20px rgba(250,204,21,0.3);
    transition: transform 0.1s;
  }
  .spin-btn:active {
    transform: scale(0.96);
  }
  .status-text {
    margin-top: 18px;
    font-size: 16px;
    font-weight: 600;
    color: #10B981;
    min-height: 24px;
  }
  .badge {
    margin-top: 24px;
    font-size: 11px;
    color: #64748B;
    background: #1E293B;
    padding: 6px 14px;
    border-radius: 999px;
  }
</style>
</head>
<body>
  <div class="title" id="gameTitle">Super Ace</div>
  <div class="provider">Provider: JILI Games • 97.0% RTP</div>
  <div class="slots-box">
    <div class="reel" id="r1">👑</div>
    <div class="reel" id="r2">💎</div>
    <div class="reel" id="r3">7️⃣</div>
  </div>
  <button class="spin-btn" id="spinBtn" onclick="spin()">SPIN TO WIN</button>
  <div class="status-text" id="status">Tap SPIN to play!</div>
  <div class="badge">Playfield Demo Sandbox • Server Sync Active</div>

  <script>
    const symbols = ['👑', '💎', '7️⃣', '🍒', '🔔', '⭐', '🍀'];
    let spinning = false;

    function spin() {
      if (spinning) return;
      spinning = true;
      document.getElementById('status').innerText = 'Spinning...';
      document.getElementById('status').style.color = '#FACC15';

      let counter = 0;
      const interval = setInterval(() => {
        document.getElementById('r1').innerText = symbols[Math.floor(Math.random() * symbols.length)];
        document.getElementById('r2').innerText = symbols[Math.floor(Math.random() * symbols.length)];
        document.getElementById('r3').innerText = symbols[Math.floor(Math.random() * symbols.length)];
        counter++;
        if (counter > 15) {
          clearInterval(interval);
          spinning = false;
          const isWin = Math.random() > 0.4;
          if (isWin) {
            const sym = symbols[Math.floor(Math.random() * symbols.length)];
            document.getElementById('r1').innerText = sym;
            document.getElementById('r2').innerText = sym;
            document.getElementById('r3').innerText = sym;
            document.getElementById('status').innerText = '🎉 BIG WIN! +৳250';
            document.getElementById('status').style.color = '#10B981';
          } else {
            document.getElementById('status').innerText = 'Try again! Good luck!';
            document.getElementById('status').style.color = '#94A3B8';
          }
        }
      }, 70);
    }
  </script>
</body>
</html>
    """
}
