/*
 * Maps raw vendor codes and names from the game feed to logo drawables, brand grouping keys, a
 * merged vendor menu and filter decisions. Every entry point first runs its strings through
 * normalize, which keeps only lowercase ASCII letters and digits and memoises the result.
 * canonicalBrandKey builds on normalize and caches per code/name pair, and deduplicateVendors and
 * matchesVendor both use it, so vendors merged into one menu row also match each other when
 * filtering. The two caches are the only shared state, and no call order is required.
 */
package com.example.util

import com.example.R
import com.example.data.model.ActiveVendor
import java.util.concurrent.ConcurrentHashMap

object ProviderUtils {

    // Hot-path cache: provider strings repeat massively across the feed, so
    // re-normalising char by char per row is avoided. Cap the cache to keep
    // memory bounded if the upstream pipeline ever produces unique strings.
    private const val CACHE_LIMIT = 4096
    /**
     * Keyed by the raw string, so "Jili 2.0" and "jili20" are separate entries holding the same
     * value. The whole map is emptied once it grows past CACHE_LIMIT.
     */
    private val normalizeCache: ConcurrentHashMap<String, String> = ConcurrentHashMap()
    /**
     * Keyed by the raw code and name joined with a NUL character, before normalization.
     */
    private val brandKeyCache: ConcurrentHashMap<String, String> = ConcurrentHashMap()

    /**
     * Lowercases each character and keeps only a-z and 0-9, so "Jili 2.0" becomes "jili20" and
     * accented letters are dropped. Null or empty input returns "" without touching the cache.
     */
    private fun normalize(raw: String?): String {
        if (raw.isNullOrEmpty()) return ""
        normalizeCache[raw]?.let { return it }
        val sb = StringBuilder(raw.length)
        for (c in raw) {
            val lc = c.lowercaseChar()
            if (lc in 'a'..'z' || lc in '0'..'9') sb.append(lc)
        }
        val out = sb.toString()
        // The size is checked before inserting, so the map reaches at most CACHE_LIMIT + 1 entries
        // before the next insert clears it.
        if (normalizeCache.size > CACHE_LIMIT) normalizeCache.clear()
        normalizeCache[raw] = out
        return out
    }

    /**
     * Tests code and name in a fixed order, and the first match wins. For example, code "pgsoft"
     * with a name containing "jili" yields the jili logo. When both inputs normalize to empty, the
     * result is the "all" logo. Unrecognised vendors give null.
     */
    fun getProviderLogoOrNull(vendorCode: String?, vendorName: String? = null): Int? {
        val code = normalize(vendorCode)
        val name = normalize(vendorName)
        
        // The code is preferred, but matchStr only decides the empty and "all" cases. The brand
        // tests below look at code and name independently.
        val matchStr = if (code.isNotEmpty()) code else name
        if (matchStr.isEmpty()) return R.drawable.ic_provider_all

        return when {
            // 0. Platform-wide grouping vendor (must precede any name-contains match)
            matchStr == "all" -> R.drawable.ic_provider_all
            
            // 2. jili – matches both extracted "Jili" and "Jili 2.0"
            code.contains("jili") || name.contains("jili") -> R.drawable.ic_provider_jili
            
            // 3. bgaming
            code.contains("bgaming") || name.contains("bgaming") -> R.drawable.ic_provider_bgaming
            
            // 4. onlyplay
            code.contains("onlyplay") || name.contains("onlyplay") -> R.drawable.ic_provider_onlyplay

            // 5. spade
            code.contains("spade") || name.contains("spade") -> R.drawable.ic_provider_spadegaming
            
            // 6. barbarabang
            code.contains("barbara") || name.contains("barbara") -> R.drawable.ic_provider_barbarabang
            
            // 7. mancala
            code.contains("mancala") || name.contains("mancala") -> R.drawable.ic_provider_mancala
            
            // 8. avatarux (matches "Avatar UX 2.0" keys)
            code.contains("avatar") || name.contains("avatar") -> R.drawable.ic_provider_avatarux

            // 9. yellowbate
            // Covers the short code "yb" too; it is treated as an exact match to
            // avoid collisions with longer names that merely contain "yb".
            code.contains("yellowbat") || code.contains("yellowbate") || code == "yb" ||
                name.contains("yellowbat") || name.contains("yellowbate") || name == "yb" ->
                R.drawable.ic_provider_yellowbat

            // 10. winfinity / winspinity share one logo
            code.contains("winfinity") || code.contains("winspinity") ||
                name.contains("winfinity") || name.contains("winspinity") ->
                R.drawable.ic_provider_winfinity

            // 11. pragmatic — live and slots variants share one logo.
            code.contains("pragmatic") || name.contains("pragmatic") ->
                R.drawable.ic_provider_pragmatic

            // 13. pgsoft
            code.contains("pgsoft") || code == "pg" || name.contains("pgsoft") || name.contains("pocketgames") -> R.drawable.ic_provider_pgsoft

            // 14. fastspin
            code.contains("fastspin") || name.contains("fastspin") -> R.drawable.ic_provider_fastspin

            // 15. spribe
            code.contains("spribe") || name.contains("spribe") -> R.drawable.ic_provider_spribe
            
            
            else -> null
        }
    }

    /**
     * Passes only the code. A null or empty code therefore yields the "all" logo, while an unknown
     * code yields 0.
     */
    fun getProviderLogo(vendorCode: String?): Int {
        return getProviderLogoOrNull(vendorCode) ?: 0
    }

    /**
     * Returns a stable grouping key for a vendor, so providers exposed under
     * multiple codes ("Jili" and "Jili 2.0", "Spade" and "SpadeGaming", etc.)
     * collapse into a single row in the provider menu and behave as one vendor
     * in the game feed.
     *
     * The normalised code is preferred for the fallback key; the name is used
     * only when the code is empty. Known brands are matched on both.
     */
    fun canonicalBrandKey(code: String?, name: String?): String {
        // The NUL separator keeps ("ab", "c") distinct from ("a", "bc"). Null and empty map to the
        // same key, which is consistent because normalize treats them alike.
        val cacheKey = "${code.orEmpty()}\u0000${name.orEmpty()}"
        brandKeyCache[cacheKey]?.let { return it }
        val out = computeCanonicalBrandKey(code, name)
        // Same bounded clear-then-insert rule as normalizeCache.
        if (brandKeyCache.size > CACHE_LIMIT) brandKeyCache.clear()
        brandKeyCache[cacheKey] = out
        return out
    }

    /** Trailing token that means nothing for grouping — peeled off once from the
     *  end of the key so the meaningful vendor core remains. */
    private fun stripNoiseSuffixes(s: String): String {
        // The $ anchor removes at most one trailing token per call. "gamingslots" becomes
        // "gaming", and "acmestudios" becomes "acme".
        return s.replace(
            Regex("(gaming|games|studios|studio|play|soft|slot|slots|live|asia|world|group|online|interactive|ibc|sportsbook|sports|sport)$"),
            ""
        )
    }

    /**
     * Returns "" only when both inputs normalize to empty. That empty key makes deduplicateVendors
     * drop the vendor and matchesVendor skip brand comparison. Branches are order-sensitive: an
     * input containing both "avatar" and "jili" becomes "avatarux".
     */
    private fun computeCanonicalBrandKey(code: String?, name: String?): String {
        val normCode = normalize(code)
        val normName = normalize(name)
        if (normCode.isEmpty() && normName.isEmpty()) return ""
        val c = normCode
        val n = normName
        // Used only by the fallback branch, so for unknown vendors the code decides the key and
        // the name is ignored unless the code is empty.
        val combined = if (c.isNotEmpty()) c else n

        return when {
            c.contains("avatar") || n.contains("avatar") -> "avatarux"

            // yellowbate group: "yb" code / YellowBat / YellowBate
            c == "yb" || n == "yb" || c.contains("yellowbat") || n.contains("yellowbat")
                || c.contains("yellowbate") || n.contains("yellowbate") -> "yellowbat"
            // jili group: Jili / Jili 2.0 / Jili Gaming
            c.contains("jili") || n.contains("jili") -> "jili"
            // pgsoft: "pg" code, PG Soft, Pocket Games
            c == "pg" || n == "pg" || c.contains("pgsoft") || n.contains("pgsoft")
                || n.contains("pocketgames") -> "pgsoft"
            // fastspin
            c.contains("fastspin") || n.contains("fastspin") -> "fastspin"
            // spribe
            c.contains("spribe") || n.contains("spribe") -> "spribe"
            // inout
            c.contains("inout") || n.contains("inout") -> "inout"

            // Pragmatic Play — the live-dealer variant gets its own key,
            // everything else pragmatic is the slots row.
            (c.contains("pragmatic") || n.contains("pragmatic")) &&
                (c.contains("live") || n.contains("live")) -> "pragmaticlive"
            c.contains("pragmatic") || n.contains("pragmatic") -> "pragmaticplay"

            c.contains("barbara") || n.contains("barbara") -> "barbarabang"
            c.contains("spade") || n.contains("spade") -> "spadegaming"
            c.contains("mancala") || n.contains("mancala") -> "mancala"
            c.contains("onlyplay") || n.contains("onlyplay") -> "onlyplay"

            // bgaming — exact or prefix match only.
            c == "bgaming" || n == "bgaming" || c.startsWith("bgaming")
                || n.startsWith("bgaming") -> "bgaming"

            c.contains("winfinity") || n.contains("winfinity") -> "winfinity"
            c.contains("winspinity") || n.contains("winspinity") -> "winspinity"
            c.contains("vivo") || n.contains("vivo") -> "vivo"
            // AbsoluteLive ("alg") — shared group.
            c == "alg" || n == "alg" || c.contains("absolutelive")
                || n.contains("absolutelive") -> "alg"
            // SBOBET — any code starting with "sbo" joins the group.
            c == "sbo" || c.startsWith("sbo") || c.contains("sbobet")
                || n.contains("sbobet") -> "sbobet"
            c.contains("saba") || n.contains("saba") -> "sabasports"
            c.contains("turbo") || n.contains("turbo") -> "turbogames"
            c.contains("evolution") || n.contains("evolution") -> "evolution"
            c.contains("hacksaw") || n.contains("hacksaw") -> "hacksaw"
            // "fc" must match the whole normalized string, so longer codes that merely contain
            // those letters fall through.
            c.contains("fachai") || n.contains("fachai") || c == "fc" || n == "fc" -> "fachai"
            c.contains("cq9") || n.contains("cq9") -> "cq9"
            // Three distinct names are deliberately folded into the single key "3oaks".
            c.contains("3oaks") || n.contains("3oaks") || c.contains("bng") ||
                n.contains("bng") || c.contains("booongo") || n.contains("booongo") -> "3oaks"
            c.contains("bti") || n.contains("bti") -> "btisports"
            c.contains("bigtime") || n.contains("bigtime") || c == "btg" || n == "btg" ||
                c == "btgaming" || n == "btgaming" || c == "bt" || n == "bt" -> "bigtimegaming"
            c.contains("ezugi") || n.contains("ezugi") -> "ezugi"
            c.contains("endorphina") || n.contains("endorphina") -> "endorphina"
            c.contains("netent") || n.contains("netent") -> "netent"
            c.contains("redtiger") || n.contains("redtiger") -> "redtiger"
            c.contains("relax") || n.contains("relax") -> "relaxgaming"
            c.contains("microgaming") || n.contains("microgaming") -> "microgaming"
            c.contains("playngo") || n.contains("playngo") -> "playngo"
            c.contains("habanero") || n.contains("habanero") -> "habanero"
            c.contains("smartsoft") || n.contains("smartsoft") -> "smartsoft"
            c.contains("caleta") || n.contains("caleta") -> "caleta"
            c.contains("spinomenal") || n.contains("spinomenal") -> "spinomenal"
            c.contains("booming") || n.contains("booming") -> "booming"
            c.contains("evoplay") || n.contains("evoplay") -> "evoplay"
            c.contains("nolimit") || n.contains("nolimit") -> "nolimit"
            c.contains("jdb") || n.contains("jdb") -> "jdb"
            c.contains("tada") || n.contains("tada") -> "tada"
            // "ka" is an exact match for the same reason as "fc".
            c == "ka" || n == "ka" || c.contains("kagaming")
                || n.contains("kagaming") -> "kagaming"

            // ── Generic suffix-strip rule ──
            // Any remaining provider keeps its "core name" after peeling a trailing
            // noise token (… Gaming, Studios, Play, Slots, …), so codes pointing at
            // the same core name land in a single row. If nothing is left, the
            // unstripped key is used.
            else -> stripNoiseSuffixes(combined).ifEmpty { combined }
        }
    }

    /**
     * Collapses vendors that map to the same logical provider by their
     * canonical brand key (so "jili" / "jili20" / "Jili Gaming" all merge),
     * keeping the larger game count and the longer / non-blank name and logo
     * URL. Preserves the original relative order of the first occurrence so
     * the menu keeps its sort.
     */
    fun deduplicateVendors(vendors: List<com.example.data.model.ActiveVendor>): List<com.example.data.model.ActiveVendor> {
        // Insertion order is kept, and overwriting an existing key keeps its original position, so
        // merged rows stay where their first occurrence appeared.
        val merged = LinkedHashMap<String, com.example.data.model.ActiveVendor>()
        vendors.forEach { vendor ->
            val key = canonicalBrandKey(vendor.code, vendor.name)
            // A vendor whose code and name both normalize to empty is dropped from the result
            // entirely.
            if (key.isEmpty()) return@forEach
            merged[key]?.let { existing ->
                val mergedName = when {
                    // The longer name wins, and ties keep the existing one. With "Jili" then "Jili
                    // 2.0", the row shows "Jili 2.0". A blank existing name is replaced even by a
                    // shorter one.
                    vendor.name.length > existing.name.length -> vendor.name
                    existing.name.isBlank() -> vendor.name
                    else -> existing.name
                }
                val mergedGameCount = maxOf(existing.gameCount, vendor.gameCount)
                // The first non-blank logo URL is kept. If none has been seen yet, the incoming
                // vendor's value is taken as is, even if it is null or blank.
                val mergedLogo = existing.logoUrl?.takeIf { it.isNotBlank() }
                    ?: vendor.logoUrl
                // The copy is built from the first occurrence, so every field not listed here,
                // including code, comes from that first vendor.
                merged[key] = existing.copy(
                    name = mergedName,
                    gameCount = mergedGameCount,
                    logoUrl = mergedLogo
                )
            } ?: run {
                merged[key] = vendor
            }
        }
        return merged.values.toList()
    }

    /**
     * Checks are applied from cheapest to broadest: the ALL or blank shortcut, normalized
     * equality, brand-key equality, then substring containment in either direction.
     */
    fun matchesVendor(gameProvider: String?, gameVendorCode: String?, selectedVendor: String): Boolean {
        if (selectedVendor.equals("ALL", ignoreCase = true) || selectedVendor.isBlank()) return true

        val target = normalize(selectedVendor)
        val p = normalize(gameProvider)
        val v = normalize(gameVendorCode)

        // A selection made only of punctuation, such as "--", normalizes to empty and matches
        // every game.
        if (target.isEmpty()) return true

        if (p == target || v == target) return true

        // Brand-level equality keeps "Jili" filter showing "Jili 2.0" games
        // and "Spade" filter showing "SpadeGaming" games.
        val targetBrand = canonicalBrandKey(selectedVendor, selectedVendor)
        val gameBrand = canonicalBrandKey(gameVendorCode, gameProvider)
        if (targetBrand.isNotEmpty() && targetBrand == gameBrand) return true

        // Containment is checked both ways, so target "spade" matches provider "spadegaming" and
        // the short code "pg" matches target "pgsoft". The emptiness guards matter because "" is
        // contained in every string.
        return (p.isNotEmpty() && (p.contains(target) || target.contains(p))) ||
               (v.isNotEmpty() && (v.contains(target) || target.contains(v)))
    }
}
