/*
 * Builds the home screen's game rows (hot, crash, slots, live, fishing, cards), the provider
 * strip, favorites, search results and the deposit-bonus preview from plain lists of games and
 * vendors. Each row builder first merges its section list ahead of the full catalog and runs
 * dedupeById, so section entries win id ties and games without a cover image never appear. It then
 * pins priority titles or providers in a fixed order and fills up to a limit from the rest. The
 * shared state is only the read-only constant lists, so the builders can be called in any order.
 */
package com.example.util

import com.example.data.model.ActiveVendor
import com.example.data.model.CasinoGame
import kotlin.math.roundToLong

object HomeCatalogUtils {

    /**
     * The three promos are ordered as listed. calculateDepositBonus multiplies the deposit by
     * rate, for example 0.10 on 500 gives 50.0, while the titleBn/titleEn, subtitle and
     * badgeText strings are only display text.
     */
    val DEPOSIT_BONUS_OFFERS = listOf(
        DepositBonusOffer(
            id = "DAILY_10",
            titleBn = "১০% আনলিমিটেড বোনাস",
            titleEn = "10% Unlimited Bonus",
            rate = 0.10,
            badgeText = "+10%",
            subtitleBn = "প্রতিটি ডিপোজিটে তাৎক্ষণিক ক্যাশ বোনাস",
            subtitleEn = "Instant bonus on every deposit"
        ),
        DepositBonusOffer(
            id = "FIRST_100",
            titleBn = "১০০% ওয়েলকাম বোনাস",
            titleEn = "100% Welcome Bonus",
            rate = 1.0,
            badgeText = "+100%",
            subtitleBn = "প্রথম ডিপোজিটে ডাবল ব্যালেন্স অফার",
            subtitleEn = "Double balance on first deposit"
        ),
        DepositBonusOffer(
            id = "VIP_15",
            titleBn = "১৫% মেগা বোনাস",
            titleEn = "15% Mega Bonus",
            rate = 0.15,
            badgeText = "+15%",
            subtitleBn = "ভিআইপি প্লেয়ারদের জন্য এক্সক্লুসিভ রিওয়ার্ড",
            subtitleEn = "Exclusive high-value player reward"
        )
    )

    /**
     * These are compared by exact equality with ProviderUtils.canonicalBrandKey results, and list
     * order is the order these providers lead the provider strip; a key that never equals such a
     * result is skipped without error.
     */
    private val PRIORITY_PROVIDER_KEYS = listOf(
        "jili", "pgsoft", "fastspin", "yellowbat", "bgaming", "spribe"
    )

    /**
     * title must already be lowercase and trimmed, because findHotPick compares it directly to a
     * trimmed, lowercased game title. providerHint is tested as a substring of providerKey, which
     * keeps only lowercase letters and digits. needsFetch is not read anywhere in this object.
     */
    data class HotPick(
        val title: String,
        val providerHint: String? = null,
        val needsFetch: Boolean = false
    )

    /**
     * List order is the pinned order in buildHotGames. A hint like "pg" matches any provider key
     * containing those letters, including "pgsoft".
     */
    val HOT_PICKS = listOf(
        HotPick("super ace", "jili"),
        HotPick("aviator", "spribe", needsFetch = true),
        HotPick("sweet bonanza", "pragmatic", needsFetch = true),
        HotPick("gates of olympus", "pragmatic", needsFetch = true),
        HotPick("crazy time", "evolution", needsFetch = true),
        HotPick("wild ace", "jili"),
        HotPick("fortune gems 3", "jili"),
        HotPick("boxing king", "jili"),
        HotPick("sugar rush 1000", "pragmatic", needsFetch = true),
        HotPick("jetx", "smartsoft", needsFetch = true),
        HotPick("golden empire", "jili"),
        HotPick("lightning roulette", "evolution", needsFetch = true),
        HotPick("money coming", "jili"),
        HotPick("crazy777", "jili"),
        HotPick("starlight princess", "pragmatic", needsFetch = true),
        HotPick("monopoly live", "evolution", needsFetch = true),
        HotPick("big bass bonanza", "pragmatic", needsFetch = true),
        HotPick("funky time", "evolution", needsFetch = true),
        HotPick("book of dead", "playngo", needsFetch = true),
        HotPick("fortune tiger", "pg")
    )

    /**
     * Each keyword pins at most three games by substring match, in this order. Because earlier
     * keywords claim their matches first, "crash" only picks up titles not already pinned.
     */
    private val CRASH_PRIORITY_TITLES = listOf(
        "aviator",
        "chicken road",
        "mines",
        "plinko",
        "spaceman",
        "crash"
    )

    /**
     * Checked against canonicalBrandKey, so any game from these brands counts as crash-like
     * regardless of its category or title.
     */
    private val CRASH_PROVIDERS = setOf("spribe", "inout")

    /**
     * Joins provider and vendorCode and then strips everything but letters and digits. For
     * example, "PG Soft" with "PGS" becomes "pgsoftpgs", so a hint can match text from either
     * field.
     */
    private fun providerKey(game: CasinoGame): String =
        (game.provider.orEmpty() + " " + game.vendorCode.orEmpty())
            .lowercase()
            .filter { it.isLetterOrDigit() }

    /**
     * Hardcoded NEXX games carry a readable slug after the "nexx_" prefix
     * (e.g. nexx_aviator), while vendor-synced NEXX games use a purely numeric
     * id suffix. Any letter in the suffix marks the game as hardcoded.
     */
    private fun isHardcodedNexxFlagship(game: CasinoGame): Boolean =
        game.vendorCode.equals("NEXX", ignoreCase = true) &&
            game.id.startsWith("nexx_") &&
            game.id.removePrefix("nexx_").any { ch -> ch.isLetter() }

    /** Lower score = preferred regional variant. */
    private fun regionScore(game: CasinoGame): Int {
        // Provider and vendorCode are both searched, so a region tag in either one affects the
        // score.
        val p = (game.provider.orEmpty() + " " + game.vendorCode.orEmpty()).lowercase()
        // Evolution is handled before the general rule because there the non-Asia table is
        // preferred: "Evolution Gaming (Asia)" scores 1, while plain Evolution scores 0.
        if (p.contains("evolution")) {
            return if (p.contains("asia")) 1 else 0
        }
        // The range is 0..2. "X Asia" scores 0, "X EU" or "X-EU" scores 2, and "Europe" stays at
        // 1, because the regex needs a word boundary right after "eu".
        return when {
            p.contains("asia") -> 0
            // EU variants rank last among non-Evolution providers.
            p.contains(Regex("(^|[-\\s(])eu\\b")) -> 2
            else -> 1
        }
    }

    /** Provider identity with the region tag removed, so all variants of the
     *  same logical game collapse onto identical keys. */
    private fun regionlessProviderKey(game: CasinoGame): String {
        // Only provider is used, not vendorCode. A null provider yields an empty key, so such
        // games group by title alone.
        val provider = game.provider.orEmpty().lowercase()
        // Remove standalone regional tags like '(Asia)' or 'EU' and the word 'live'
        val cleaned = provider
            .replace(Regex("""\(?\b(asia|eu)\b\)?"""), "")
            .replace("live", "")
        // Example: "Evolution Gaming (Asia)" loses "(asia)" and becomes "evolutiongaming". Note
        // that "live" is removed as a bare substring wherever it occurs.
        return cleaned.filter { it.isLetterOrDigit() }
    }

    /**
     * Returns the single best listing for one pick, or null. Callers pass already-pinned ids in
     * excludeIds so that one game cannot fill two picks.
     */
    fun findHotPick(
        pool: List<CasinoGame>,
        pick: HotPick,
        excludeIds: Set<String> = emptySet()
    ): CasinoGame? {
        // Hardcoded NEXX entries are never candidates here, so a pick always resolves to a
        // vendor-synced listing or to nothing.
        val candidates = pool.filter { game ->
            game.id !in excludeIds &&
                !isHardcodedNexxFlagship(game) &&
                (pick.providerHint == null || providerKey(game).contains(pick.providerHint))
        }
        val target = pick.title
        // For example, "sugar rush 1000" compacts to "sugarrush1000", which also matches a catalog
        // title like "Sugar Rush-1000".
        val compact = target.filter { it.isLetterOrDigit() }

        // Prefer exact normalized title matches
        val exactBest = candidates
            .filter { it.title.trim().lowercase() == target }
            .minByOrNull(::regionScore)
        // An exact match always wins over a compact match, even if the compact match has a better
        // region score. Among ties, minByOrNull keeps the earliest game in the pool.
        if (exactBest != null) return exactBest

        // Fallback: compact-title matching (ignoring punctuation/spaces)
        return candidates
            .filter { it.title.lowercase().filter(Char::isLetterOrDigit) == compact }
            .minByOrNull(::regionScore)
    }

    /**
     * Collapses near-identical listings (same provider family + same display
     * title, e.g. "Crazy Time (Asia)" vs "Crazy Time") down to a single
     * representative, keeping the variant with the lowest dedupe score. Different
     * logical games that merely share a provider (e.g. Blackjack vs Roulette both on
     * Evolution Gaming) are left untouched because their titles differ.
     */
    fun dedupeRegionalVariants(games: List<CasinoGame>): List<CasinoGame> {
        // With fewer than two games nothing can collide, so the same list instance is returned.
        if (games.size < 2) return games
        // LinkedHashMap keeps each key at the position where it was first inserted. A better
        // variant found later replaces the value but takes the earlier variant's slot in the
        // output order.
        val best = LinkedHashMap<String, CasinoGame>(games.size)
        for (game in games) {
            val key = regionlessProviderKey(game) + "|" + game.title.trim().lowercase()
            val incumbent = best[key]
            // The strict less-than keeps the earlier listing when scores tie.
            if (incumbent == null || dedupeScore(game) < dedupeScore(incumbent)) {
                best[key] = game
            }
        }
        // Equal sizes mean no key collided, so the caller's list is returned unchanged instead of
        // a copy.
        return if (best.size == games.size) games else best.values.toList()
    }

    /**
     * regionScore never exceeds 2, so adding 10 makes a hardcoded NEXX listing lose to every
     * variant it shares a key with. Example: NEXX Asia scores 10, and a plain EU listing scores 2.
     */
    private fun dedupeScore(game: CasinoGame): Int =
        // Hardcoded NEXX games always lose to any other equivalent listing.
        regionScore(game) + if (isHardcodedNexxFlagship(game)) 10 else 0

    /**
     * @param depositAmount clamped to >= 0; NaN and negative values count as 0.
     * @param offer the active deposit promo. Null means no bonus: bonus 0 and
     *   total equal to the deposit.
     *
     * Bonus and total are rounded to two decimals.
     */
    fun calculateDepositBonus(depositAmount: Double, offer: DepositBonusOffer?): DepositBonusCalculation {
        // Any NaN or negative input becomes 0.0, which then gives a zero bonus and a zero total.
        val safeDeposit = depositAmount.takeIf { !it.isNaN() && it >= 0.0 } ?: 0.0
        val rawBonus = if (offer != null) safeDeposit * offer.rate else 0.0
        // Rounds half up to cents. Example: 333.33 × 0.15 = 49.9995, which becomes 4999.95 cents
        // and rounds to 5000, so the bonus is 50.0.
        val bonusAmount = (rawBonus * 100.0).roundToLong() / 100.0
        // The total adds the already-rounded bonus, so 333.33 + 50.0 gives 383.33. The returned
        // deposit itself is never rounded.
        val totalAmount = ((safeDeposit + bonusAmount) * 100.0).roundToLong() / 100.0
        return DepositBonusCalculation(safeDeposit, bonusAmount, totalAmount, offer)
    }

    /**
     * Orders vendors for the provider strip: priority brands first, in PRIORITY_PROVIDER_KEYS
     * order, then every other brand by descending gameCount. Vendors whose brand key is empty are
     * dropped.
     */
    fun buildOrderedProviders(vendors: List<ActiveVendor>): List<ActiveVendor> {
        val deduped = ProviderUtils.deduplicateVendors(vendors)
        val byKey = LinkedHashMap<String, ActiveVendor>()
        for (vendor in deduped) {
            val key = ProviderUtils.canonicalBrandKey(vendor.code, vendor.name)
            // putIfAbsent keeps the first vendor per brand, so for priority brands the
            // representative is the earliest in deduped order.
            if (key.isNotEmpty()) byKey.putIfAbsent(key, vendor)
        }
        val ordered = mutableListOf<ActiveVendor>()
        val used = mutableSetOf<String>()

        for (key in PRIORITY_PROVIDER_KEYS) {
            val vendor = byKey[key] ?: continue
            // used records brand keys already placed, so the second loop skips them.
            if (used.add(key)) ordered.add(vendor)
        }
        // sortedByDescending is stable, so equal gameCounts keep deduped order. For a non-priority
        // brand, the first vendor reached here, which has the highest count, represents it.
        for (vendor in deduped.sortedByDescending { it.gameCount }) {
            val key = ProviderUtils.canonicalBrandKey(vendor.code, vendor.name)
            if (key.isNotEmpty() && used.add(key)) ordered.add(vendor)
        }
        return ordered
    }

    /**
     * Keeps one game per id, in first-seen order. A game without a cover image is skipped
     * outright.
     */
    private fun dedupeById(games: List<CasinoGame>): List<CasinoGame> {
        val byId = LinkedHashMap<String, CasinoGame>()
        for (game in games) {
            if (!game.hasCoverImage) continue
            val existing = byId[game.id]
            // An id already stored is replaced only when its rawImageUrl is blank and the
            // newcomer's is not. The newcomer keeps the original position. Example: [A(no url),
            // A(url)] yields the second A in the first slot.
            if (existing == null || existing.rawImageUrl.isNullOrBlank()) {
                if (!game.rawImageUrl.isNullOrBlank() || existing == null) {
                    byId[game.id] = game
                }
            }
        }
        return byId.values.toList()
    }

    private fun titleMatches(game: CasinoGame, keyword: String): Boolean {
        val title = game.title.trim().lowercase()
        // contains already covers equality and startsWith, so this is a case-insensitive substring
        // test. Keyword must be lowercase; "mines" matches "Goal Mines".
        return title == keyword || title.startsWith(keyword) || title.contains(keyword)
    }

    /** Hot tab: games matching the hand-picked titles in [HOT_PICKS] come first,
     *  in that list's order, followed by the rest of the pool in its original order. */
    fun buildHotGames(allGames: List<CasinoGame>, hotSection: List<CasinoGame>, limit: Int = 24): List<CasinoGame> {
        // Collapse "(Asia)"/regional duplicates first so nearly every visible
        // row is a DIFFERENT logical game, then resolve each HOT_PICKS entry
        // to at most one representative (regional preference applied inside).
        val pool = dedupeRegionalVariants(dedupeById(hotSection + allGames))
        // The pool is ordered with hotSection first, then the catalog, and rest keeps that order.
        if (pool.isEmpty()) return emptyList()

        val pinned = mutableListOf<CasinoGame>()
        val pinnedIds = mutableSetOf<String>()
        for (pick in HOT_PICKS) {
            // Passing pinnedIds stops one game from satisfying two picks. Picks with no match are
            // simply skipped.
            findHotPick(pool, pick, pinnedIds)?.let {
                pinned.add(it)
                pinnedIds.add(it.id)
            }
        }

        val rest = pool.filterNot { it.id in pinnedIds }

        // Pinned games always come first; if limit is smaller than the pinned count, later picks
        // are cut.
        return (pinned + rest).take(limit)
    }

    /** User-favorited games, resolved to full [CasinoGame] objects from the local
     *  catalog (only ids still present in [allGames] are returned). */
    fun buildFavoriteGames(allGames: List<CasinoGame>, favoriteIds: Set<String>): List<CasinoGame> {
        // Unlike the row builders, this neither deduplicates nor filters on cover images.
        if (favoriteIds.isEmpty() || allGames.isEmpty()) return emptyList()
        val indexById = LinkedHashMap<String, CasinoGame>()
        // A repeated id overwrites the earlier one, so the last occurrence in allGames wins.
        allGames.forEach { indexById[it.id] = it }
        // Output order follows favoriteIds' iteration order, not catalog order. Ids missing from
        // the catalog are dropped silently.
        return favoriteIds.mapNotNull { indexById[it] }
    }

    fun buildCrashGames(allGames: List<CasinoGame>, crashSection: List<CasinoGame>, limit: Int = 20): List<CasinoGame> {
        // No regional dedupe here, so "(Asia)" variants can both appear.
        val pool = dedupeById(crashSection + allGames)
        if (pool.isEmpty()) return emptyList()

        val pinned = mutableListOf<CasinoGame>()
        val pinnedIds = mutableSetOf<String>()

        // With six keywords and at most three games each, up to 18 games can be pinned, in pool
        // order within each keyword.
        for (keyword in CRASH_PRIORITY_TITLES) {
            pool
                .filter { it.id !in pinnedIds && titleMatches(it, keyword) }
                .take(3)
                .forEach {
                    pinned.add(it)
                    pinnedIds.add(it.id)
                }
        }

        // Collects every remaining game that is crash-like by brand, by category words, or by
        // title words.
        val crashLike = pool
            .filter { game ->
                game.id !in pinnedIds &&
                    (ProviderUtils.canonicalBrandKey(game.vendorCode, game.provider) in CRASH_PROVIDERS ||
                        (game.category?.lowercase()?.let {
                            it.contains("crash") || it.contains("instant") || it.contains("arcade") || it.contains("mine")
                        } == true) ||
                        game.title.lowercase().let {
                            it.contains("crash") || it.contains("mine") || it.contains("plinko") || it.contains("aviator") ||
                            it.contains("chicken") || it.contains("jetx") || it.contains("dice") || it.contains("limbo")
                        }
                    )
            }
        
        // If nothing qualifies, crashSection is returned as given, without the id and cover-image
        // filtering applied to the pool.
        return (pinned + crashLike).let { if (it.isNotEmpty()) it.take(limit) else crashSection.take(limit) }
    }

    private val SLOTS_PRIORITY_PROVIDERS = listOf("pgsoft", "jili", "fastspin", "bgaming")

    fun buildSlotsGames(allGames: List<CasinoGame>, slotsSection: List<CasinoGame>, limit: Int = 24): List<CasinoGame> {
        val pool = dedupeById(slotsSection + allGames)
        if (pool.isEmpty()) return emptyList()

        // Live and crash signals are checked first, so a category like "live casino" is excluded
        // even though it contains "casino". An empty category counts as a slot.
        val isSlotCandidate = { game: CasinoGame ->
            val cat = game.category?.lowercase() ?: ""
            val title = game.title.lowercase()
            val isLive = cat.contains("live") || title.contains("roulette") || title.contains("baccarat") || title.contains("blackjack")
            val isCrash = cat.contains("crash") || title.contains("aviator") || title.contains("chicken road")
            !isLive && !isCrash && (cat.isEmpty() || cat.contains("slot") || cat.contains("hot") || cat.contains("casino"))
        }

        val prioritized = mutableListOf<CasinoGame>()
        val usedIds = mutableSetOf<String>()

        // Each bucket holds slot candidates of one priority brand, in pool order.
        val buckets = SLOTS_PRIORITY_PROVIDERS.map { key ->
            pool.filter { isSlotCandidate(it) && ProviderUtils.canonicalBrandKey(it.vendorCode, it.provider) == key }
        }
        val maxBucket = buckets.maxOfOrNull { it.size } ?: 0
        // Round-robin across brands. Example: pgsoft [A,B,C], jili [D], fastspin [], bgaming [E,F]
        // gives A,D,E,B,F,C.
        for (index in 0 until maxBucket) {
            for (bucket in buckets) {
                if (index < bucket.size && usedIds.add(bucket[index].id)) {
                    prioritized.add(bucket[index])
                }
            }
            // The check runs only after a full round, so prioritized can overshoot limit;
            // take(limit) trims it.
            if (prioritized.size >= limit) break
        }

        // Remaining candidates of any brand fill the gap, in pool order.
        if (prioritized.size < limit) {
            pool.filter { it.id !in usedIds && isSlotCandidate(it) }
                .forEach { if (usedIds.add(it.id)) prioritized.add(it) }
        }

        return prioritized.take(limit)
    }

    private val LIVE_PRIORITY_PROVIDERS = listOf("winfinity", "vivo", "alg")

    fun buildLiveCasinoGames(allGames: List<CasinoGame>, liveSection: List<CasinoGame>, limit: Int = 20): List<CasinoGame> {
        val pool = dedupeById(liveSection + allGames)
        if (pool.isEmpty()) return emptyList()

        val liveGames = pool.filter { game ->
            val key = ProviderUtils.canonicalBrandKey(game.vendorCode, game.provider)
            val cat = game.category?.lowercase() ?: ""
            val title = game.title.lowercase()
            // Card or poker categories without "live" are rejected unless the brand is a live
            // priority provider, so games like RNG teen patti stay out of this row.
            if ((cat.contains("card") || cat.contains("poker")) && !cat.contains("live") && key !in LIVE_PRIORITY_PROVIDERS) {
                return@filter false
            }
            // A live priority brand is accepted regardless of category or title.
            key in LIVE_PRIORITY_PROVIDERS ||
                cat.contains("live") ||
                title.contains("roulette") ||
                title.contains("baccarat") ||
                title.contains("blackjack") ||
                title.contains("dragon tiger") ||
                title.contains("andar bahar") ||
                title.contains("teen patti") ||
                title.contains("sic bo")
        }

        val prioritized = mutableListOf<CasinoGame>()
        val usedIds = mutableSetOf<String>()

        val buckets = LIVE_PRIORITY_PROVIDERS.map { key ->
            liveGames.filter { ProviderUtils.canonicalBrandKey(it.vendorCode, it.provider) == key }
        }
        val maxBucket = buckets.maxOfOrNull { it.size } ?: 0
        // This uses the same round-robin as the slots row. Unlike crash, fishing and cards, there
        // is no fallback to liveSection, so the result can be empty.
        for (index in 0 until maxBucket) {
            for (bucket in buckets) {
                if (index < bucket.size && usedIds.add(bucket[index].id)) {
                    prioritized.add(bucket[index])
                }
            }
            if (prioritized.size >= limit) break
        }

        if (prioritized.size < limit) {
            liveGames.filter { it.id !in usedIds }
                .forEach { if (usedIds.add(it.id)) prioritized.add(it) }
        }

        return prioritized.take(limit)
    }

    fun buildFishingGames(allGames: List<CasinoGame>, fishingSection: List<CasinoGame>, limit: Int = 9): List<CasinoGame> {
        val pool = dedupeById(fishingSection + allGames)
        if (pool.isEmpty()) return emptyList()
        
        val matched = pool.filter { game ->
            val cat = game.category?.lowercase() ?: ""
            val title = game.title.lowercase()
            // Any title containing "fish" already matches, so the longer fishing phrases add
            // nothing beyond it. The effective title tests are fish, ocean, shark and dinosaur
            // tycoon.
            cat.contains("fish") ||
                title.contains("fish") ||
                title.contains("fishing") ||
                title.contains("ocean") ||
                title.contains("shark") ||
                title.contains("mega fishing") ||
                title.contains("jackpot fishing") ||
                title.contains("bombing fishing") ||
                title.contains("all-star fishing") ||
                title.contains("dinosaur tycoon") ||
                title.contains("happy fishing") ||
                title.contains("royal fishing")
        }
        
        // When nothing matches, the raw fishingSection is used, which is not deduplicated or
        // filtered on cover images.
        return (if (matched.isNotEmpty()) matched else fishingSection).take(limit)
    }

    fun buildCardsTableGames(allGames: List<CasinoGame>, cardsSection: List<CasinoGame>, limit: Int = 9): List<CasinoGame> {
        val pool = dedupeById(cardsSection + allGames)
        if (pool.isEmpty()) return emptyList()
        
        val matched = pool.filter { game ->
            val cat = game.category?.lowercase() ?: ""
            val title = game.title.lowercase()
            // The "table" category test admits any table game; blackjack and baccarat titles also
            // match here and in the live row.
            cat.contains("card") ||
                cat.contains("poker") ||
                cat.contains("table") ||
                title.contains("poker") ||
                title.contains("teen patti") ||
                title.contains("andar bahar") ||
                title.contains("rummy") ||
                title.contains("callbreak") ||
                title.contains("blackjack") ||
                title.contains("baccarat") ||
                title.contains("dragon tiger") ||
                title.contains("solitaire") ||
                title.contains("ludo") ||
                title.contains("7 up 7 down")
        }
        
        // This uses the same raw-section fallback as the fishing row.
        return (if (matched.isNotEmpty()) matched else cardsSection).take(limit)
    }

    fun searchCatalogGames(
        allGames: List<CasinoGame>,
        remoteResults: List<CasinoGame>,
        query: String,
        limit: Int = 30
    ): List<CasinoGame> {
        val trimmed = query.trim().lowercase()
        // A blank query returns nothing rather than the whole catalog.
        if (trimmed.isEmpty()) return emptyList()

        // Remote results come first, so they rank ahead of and win id ties over catalog entries.
        // The lazy sequence stops scanning once limit matches are found. Games without a cover
        // image are never returned.
        return dedupeById(remoteResults + allGames).asSequence()
            .filter { game ->
                game.title.contains(trimmed, ignoreCase = true) ||
                    game.provider?.contains(trimmed, ignoreCase = true) == true ||
                    game.vendorCode?.contains(trimmed, ignoreCase = true) == true ||
                    game.category?.contains(trimmed, ignoreCase = true) == true
            }
            .take(limit)
            .toList()
    }

}
