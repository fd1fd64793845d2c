/*
 * Builds the ranked list of engagement popups from one snapshot of player data. candidates runs
 * each trigger against the same PlayerTargetsData and a single reset instant from resetAtMillis,
 * keeps the results that are not null and sorts them by kind priority. eligible then drops kinds
 * that are still inside their cooldown, using a last-shown lookup the caller supplies. liveEvents
 * instead compares two successive snapshots, so the caller must keep the previous poll and the set
 * of seen mission keys. The object keeps no state between calls, and fmt, maskAmount and bnDigits
 * format the amounts and counts in the Bengali and English texts.
 */
package com.example.util

import com.example.data.model.MissionTargetItem
import com.example.data.model.PlayerTargetsData

/*
 * Defines HOUR, one hour in milliseconds, visible only within this file.
 */
private const val HOUR = 3_600_000L

/**
 * Pure engagement-popup prioritizer.
 *
 * Given a snapshot of everything the app already knows (logged-in state, the
 * [PlayerTargetsData] the rewards hub fetched, local cash balance, which
 * mission instances the player has already been told about, and the current
 * time), it produces the list of popups that apply right now, sorted by
 * [EngagementKind] priority: reward ready, new missions, streak, reset soon,
 * almost there, locked upcoming missions and low balance, or a single guest
 * welcome for logged-out players.
 *
 *  * cooldowns are declarative per kind (`cooldownMs`) and applied in
 *    [eligible] — callers pass a last-shown lookup;
 *  * each mission is keyed per *instance* (`(id, scheduledDate)`, see
 *    [missionKey]) and a `REWARD_READY` popup totals *every* claimable reward;
 *  * [liveEvents] turns poll-over-poll deltas (mission just became claimable,
 *    mission just appeared) into popups without any cooldown.
 */
object EngagementPopupEngine {

    /** How close to the daily reset the reset-soon popup may appear. */
    const val RESET_SOON_WINDOW_MS = 3 * HOUR

    /** Cash balance below this triggers the low-balance popup. */
    const val LOW_BALANCE_THRESHOLD = 50.0

    /** Progress band that counts as "one good session away". */
    const val ALMOST_THERE_MIN_PERCENT = 50

    /**
     * Snapshot passed to candidates and eligible. isBn selects the Bengali text over the English
     * text in every popup built from it. nowMillis is compared with the reset instant and with
     * cooldown timestamps, so all three must use the same epoch-millisecond clock.
     */
    data class Input(
        val isLoggedIn: Boolean,
        /** Parsed hub data; null = unknown/not fetched (stays quiet). */
        val targets: PlayerTargetsData?,
        /** Local cash balance; null = unknown (stays quiet). */
        val cashBalance: Double?,
        /** Mission-instance keys already surfaced ([missionKey]). */
        val seenMissionKeys: Set<String>,
        val nowMillis: Long,
        val isBn: Boolean
    )

    /** Stable key of one mission *instance* (id + its scheduled date). */
    fun missionKey(item: MissionTargetItem): String =
        item.id + "@" + (item.scheduledDate ?: "")

    /**
     * Candidates ignoring cooldowns. For logged-out players the single
     * [EngagementKind.GUEST_WELCOME]; otherwise everything that applies,
     * sorted by the kind's priority.
     */
    fun candidates(input: Input): List<EngagementPopup> {
        /**
         * A logged-out player gets only the guest welcome, even when targets and balance are
         * known, so no mission popup ever reaches a guest.
         */
        if (!input.isLoggedIn) return listOf(guestWelcome(input.isBn))
        /**
         * Unknown hub data yields no popups at all, including low balance, because every logged-in
         * trigger reads from t.
         */
        val t = input.targets ?: return emptyList()
        val bn = input.isBn
        /**
         * Computed once so that reward-ready, new-mission, reset-soon and almost-there all count
         * down to the same instant.
         */
        val resetAt = resetAtMillis(t)
        val running = t.dailyTargets.running
        val out = ArrayList<EngagementPopup>()

        /**
         * Each trigger returns null when it does not apply. The call order matters only for kinds
         * that share a priority, because sortedBy is stable and keeps them in this order.
         */
        rewardReady(t, running, resetAt, bn)?.let { out.add(it) }
        newMission(running, input.seenMissionKeys, resetAt, bn)?.let { out.add(it) }
        streakAtRisk(t, bn)?.let { out.add(it) }
        resetSoon(running, resetAt, input.nowMillis, bn)?.let { out.add(it) }
        almostThere(running, resetAt, bn)?.let { out.add(it) }
        secretUpcoming(t, bn)?.let { out.add(it) }
        lowBalance(running, input.cashBalance, bn)?.let { out.add(it) }
        return out.sortedBy { it.kind.priority }
    }

    /**
     * [candidates] minus every popup whose kind is still cooling down.
     * [lastShownAt] is the caller's last-shown timestamp per kind
     * (0 = never shown).
     */
    fun eligible(
        input: Input,
        lastShownAt: (EngagementKind) -> Long
    ): List<EngagementPopup> = candidates(input).filter { popup ->
        val last = lastShownAt(popup.kind)
        // A kind with cooldownMs 0 always passes, and so does a last value of 0, which means never
        // shown. For example, with cooldownMs 3,600,000, last 1,000,000 and now 2,800,000, the
        // elapsed 1,800,000 is below the cooldown, so the popup is dropped; at now 4,700,000 it
        // passes again.
        val coolingDown = popup.kind.cooldownMs > 0 &&
            last > 0 && (input.nowMillis - last) < popup.kind.cooldownMs
        !coolingDown
    }

    /**
     * Popups from poll-over-poll deltas: a running mission that just flipped
     * to claimable, or running missions in [current] that were absent from
     * [previous] and whose instance hasn't been surfaced yet. No cooldown is
     * applied here.
     */
    fun liveEvents(
        previous: PlayerTargetsData,
        current: PlayerTargetsData,
        seenMissionKeys: Set<String>,
        isBn: Boolean
    ): List<EngagementPopup> {
        val bn = isBn
        // Missions are matched across polls by id alone, not by instance key. When ids repeat,
        // associateBy keeps the last entry.
        val prevById = previous.dailyTargets.running.associateBy { it.id }
        // The countdown comes from the current snapshot, since the previous one may predate a
        // reset.
        val resetAt = resetAtMillis(current)
        val out = ArrayList<EngagementPopup>()

        // A mission that was NOT claimable last poll and is now: celebrate it.
        val justCompleted = current.dailyTargets.running.filter { item ->
            item.isClaimable && !item.isClaimed &&
                prevById[item.id]?.isClaimable == false
        }
        // A mission that was absent from the previous poll gives a null lookup, and null is not
        // false, so it is never celebrated here. Only a mission that was already present and whose
        // claimable flag flipped counts. Each completion gets its own popup keyed by id, and none
        // of them carries a countdown.
        for (item in justCompleted) {
            out.add(
                EngagementPopup(
                    kind = EngagementKind.REWARD_READY,
                    key = "COMPLETED:" + item.id,
                    eyebrow = if (bn) "✅ মিশন সম্পন্ন" else "✅ MISSION COMPLETE",
                    title = if (bn) "দারুণ! ৳${fmt(item.rewardAmount)} ক্লেইমের অপেক্ষায়"
                            else "Nice! ৳${fmt(item.rewardAmount)} is ready to claim",
                    body = if (bn) "\"${item.title}\" শেষ। ট্যাপ করে এখনই ওয়ালেটে নিন।"
                            else "\"${item.title}\" done. Tap to drop it in your wallet.",
                    ctaLabel = if (bn) "ক্লেইম" else "Claim",
                    laterLabel = if (bn) "পরে" else "Later",
                    action = EngagementAction.OPEN_MISSIONS,
                    rewardAmount = item.rewardAmount.takeIf { it > 0 },
                    claimTargetId = item.id,
                    claimTargetType = item.targetType
                )
            )
        }

        // Running missions that weren't there last poll and haven't been
        // surfaced yet.
        val novel = current.dailyTargets.running.filter { item ->
            !item.isClaimed && prevById[item.id] == null &&
                missionKey(item) !in seenMissionKeys
        }
        // Passing only the novel list means the popup's count, total and leading title describe
        // just the new arrivals, not every unseen running mission as they do in candidates.
        if (novel.isNotEmpty()) {
            newMission(novel, seenMissionKeys, resetAt, bn)?.let { out.add(it) }
        }
        // The result is not sorted. Completions come first, in the order of current's running
        // list, followed by at most one new-mission popup.
        return out
    }

    /** Hub countdown resolved to an absolute ms (null = no countdown). */
    fun resetAtMillis(t: PlayerTargetsData): Long? =
        t.dailyTargets.countdownSeconds?.takeIf { it > 0 }
            ?.let { t.fetchedAtMillis + it * 1000L }

    // ---------- individual triggers ----------

    private fun rewardReady(
        t: PlayerTargetsData,
        running: List<MissionTargetItem>,
        resetAt: Long?,
        bn: Boolean
    ): EngagementPopup? {
        // A mission counts only while it is claimable and not yet claimed. The rebate and the VIP
        // upgrade bonus each add one more reward when they are claimable with a positive amount.
        val claimable = running.filter { it.isClaimable && !it.isClaimed }
        val rebate = t.rebate?.takeIf { it.canClaim && it.availableAmount > 0 }
        val vip = t.vip?.takeIf { it.canClaimUpgrade && it.upgradeBonusAmount > 0 }
        // Example: missions worth 20 and 30 plus a rebate of 10 give a total of 60 and a count of
        // 3. The body then mentions three rewards and no single target is set.
        val total = claimable.sumOf { it.rewardAmount } +
            (rebate?.availableAmount ?: 0.0) + (vip?.upgradeBonusAmount ?: 0.0)
        val count = claimable.size + (if (rebate != null) 1 else 0) + (if (vip != null) 1 else 0)
        // count can be positive while total is 0, when every claimable mission pays 0 and there is
        // no rebate or VIP bonus. In that case no popup is made.
        if (count == 0 || total <= 0.0) return null
        val amount = fmt(total)
        // A single target is attached only when exactly one reward is pending. For a lone rebate
        // or VIP bonus it also needs a targetId; otherwise targetId and targetType stay null.
        val single = when {
            count != 1 -> null
            claimable.size == 1 -> claimable.first().let { it.id to it.targetType }
            rebate?.targetId != null ->
                rebate.targetId to rebate.targetType
            vip?.targetId != null ->
                vip.targetId to vip.targetType
            else -> null
        }
        // With no claimable missions, the pending reward can only be the rebate or the VIP bonus,
        // so the button opens the rewards hub instead of the missions list.
        val goesToHub = claimable.isEmpty()
        // The eventKey lists the claimable ids in list order plus whether a rebate and a VIP bonus
        // are pending, for example "REWARD_READY:a,b:true:false", so it changes whenever that set
        // changes.
        return EngagementPopup(
            kind = EngagementKind.REWARD_READY,
            key = "REWARD_READY:" + claimable.joinToString(",") { it.id } +
                ":" + (rebate != null) + ":" + (vip != null),
            eyebrow = if (bn) "🎁 আপনার জন্য অপেক্ষা করছে" else "🎁 WAITING FOR YOU",
            title = if (bn) "৳$amount পুরস্কার এখনো ক্লেইম হয়নি!"
                    else "৳$amount in rewards is still unclaimed!",
            body = if (bn) {
                if (count > 1) "আপনি $count টি পুরস্কার জিতে বসে আছেন। দৈনিক রিসেটের আগে এক ট্যাপে ওয়ালেটে নিয়ে নিন।"
                else "আপনি এটা অর্জন করেছেন। দৈনিক রিসেটের আগে এক ট্যাপে ওয়ালেটে নিয়ে নিন।"
            } else {
                if (count > 1) "You've already earned $count rewards. Move them to your wallet in one tap before the daily reset."
                else "You've already earned it. Move it to your wallet in one tap before the daily reset."
            },
            ctaLabel = if (bn) "এখনই ক্লেইম করুন" else "Claim now",
            laterLabel = if (bn) "পরে নেব" else "Later",
            action = if (goesToHub) EngagementAction.OPEN_REWARDS_HUB
                    else EngagementAction.OPEN_MISSIONS,
            rewardAmount = total,
            countdownLabel = if (bn) "রিসেট হবে" else "Resets in",
            countdownEndMillis = resetAt,
            claimTargetId = single?.first,
            claimTargetType = single?.second
        )
    }

    private fun newMission(
        running: List<MissionTargetItem>,
        seen: Set<String>,
        resetAt: Long?,
        bn: Boolean
    ): EngagementPopup? {
        // A mission is fresh when it is unclaimed and its id@scheduledDate key is not in seen. The
        // same id scheduled on a new date therefore counts as new again.
        val fresh = running.filter { !it.isClaimed && missionKey(it) !in seen }
        if (fresh.isEmpty()) return null
        // Example: fresh rewards of 100, 40 and 60 give a total of 200, and the title of the 100
        // mission leads the body.
        val total = fresh.sumOf { it.rewardAmount }
        val biggest = fresh.maxByOrNull { it.rewardAmount } ?: fresh.first()
        val n = fresh.size
        // The keys are sorted before joining, so the eventKey does not depend on list order. The
        // same set is exposed as missionKeys, the form that seenMissionKeys is matched against.
        val keys = fresh.map { missionKey(it) }.toSet()
        return EngagementPopup(
            kind = EngagementKind.NEW_MISSION,
            key = "NEW_MISSION:" + keys.sorted().joinToString(","),
            eyebrow = if (bn) "🚀 নতুন মিশন রিলিজ" else "🚀 NEW MISSION DROP",
            title = if (bn) {
                // Counts above one get the plural title, and Bengali counts go through bnDigits.
                if (n > 1) "${bnDigits(n)} টি নতুন মিশন এইমাত্র লাইভ!"
                else "নতুন মিশন এইমাত্র লাইভ!"
            } else {
                if (n > 1) "$n new missions just went live!"
                else "A new mission just went live!"
            },
            body = if (bn) {
                "\"${biggest.title}\"${if (n > 1) " সহ" else ""} মোট ৳${fmt(total)} জেতার সুযোগ। আগে শুরু করলে আগে শেষ, সময় কিন্তু চলছে।"
            } else {
                "\"${biggest.title}\"${if (n > 1) " and more —" else " —"} " +
                    "up to ৳${fmt(total)} up for grabs. The clock is already ticking."
            },
            ctaLabel = if (bn) "মিশন দেখুন" else "Show me",
            laterLabel = if (bn) "পরে দেখব" else "Later",
            action = EngagementAction.OPEN_MISSIONS,
            rewardAmount = total.takeIf { it > 0 },
            countdownLabel = if (bn) "শেষ হবে" else "Ends in",
            countdownEndMillis = resetAt,
            missionKeys = keys
        )
    }

    private fun streakAtRisk(t: PlayerTargetsData, bn: Boolean): EngagementPopup? {
        // Only a sign-in that can still be claimed today triggers this popup; a null signIn also
        // returns null.
        val signIn = t.signIn?.takeIf { it.canClaimToday } ?: return null
        val streak = signIn.streakDays
        val today = signIn.todayRewardAmount
        val tomorrow = signIn.nextRewardAmount
        // The tomorrow line appears only when tomorrow pays strictly more than today. For example,
        // today 10 and tomorrow 15 shows it, while equal amounts do not.
        val tomorrowLine = if (tomorrow > today && tomorrow > 0) {
            if (bn) " কালকের পুরস্কার আরও বড়: ৳${fmt(tomorrow)}।"
            else " Tomorrow's is bigger: ৳${fmt(tomorrow)}."
        } else ""
        // The eventKey carries the streak length, so each new streak day yields a distinct key.
        return EngagementPopup(
            kind = EngagementKind.STREAK_AT_RISK,
            key = "STREAK:" + signIn.targetId + ":" + streak,
            eyebrow = when {
                // A streak of 0 is presented as a plain daily bonus rather than as a streak at
                // risk.
                streak > 0 -> if (bn) "🔥 স্ট্রিক ঝুঁকিতে" else "🔥 STREAK AT RISK"
                else -> if (bn) "🎯 ফ্রি দৈনিক বোনাস" else "🎯 FREE DAILY BONUS"
            },
            title = if (streak > 0) {
                if (bn) "${bnDigits(streak)} দিনের স্ট্রিক ভাঙবেন না!" else "Don't break your $streak-day streak!"
            } else {
                if (bn) "আজকের ফ্রি বোনাস রেডি" else "Today's free bonus is ready"
            },
            body = if (bn) {
                "আজকের সাইন-ইন বোনাস ${if (today > 0) "৳${fmt(today)} " else ""}আপনার নামে রাখা আছে।$tomorrowLine"
            } else {
                "Your sign-in bonus${if (today > 0) " of ৳${fmt(today)}" else ""} is reserved for you.$tomorrowLine"
            },
            ctaLabel = if (bn) "বোনাস নিন" else "Collect bonus",
            laterLabel = if (bn) "পরে" else "Later",
            action = EngagementAction.OPEN_REWARDS_HUB,
            rewardAmount = today.takeIf { it > 0 },
            claimTargetId = signIn.targetId,
            claimTargetType = signIn.targetType
        )
    }

    private fun resetSoon(
        running: List<MissionTargetItem>,
        resetAt: Long?,
        now: Long,
        bn: Boolean
    ): EngagementPopup? {
        // With no countdown from the hub there is no reset-soon popup.
        val resetInstant = resetAt ?: return null
        val remaining = resetInstant - now
        // The popup is shown only when the reset is still ahead and at most RESET_SOON_WINDOW_MS
        // (10,800,000 ms) away. For example, 7,200,000 ms left qualifies, while 0 or a reset
        // already past does not.
        if (remaining <= 0 || remaining > RESET_SOON_WINDOW_MS) return null
        // A mission is open when it is not completed, not claimed and pays something. Completed
        // but unclaimed missions are left to the reward-ready popup.
        val open = running.filter { !it.isCompleted && !it.isClaimed && it.rewardAmount > 0 }
        if (open.isEmpty()) return null
        val total = open.sumOf { it.rewardAmount }
        // The eventKey uses the reset instant, giving one key per reset cycle.
        return EngagementPopup(
            kind = EngagementKind.RESET_SOON,
            key = "RESET_SOON:" + resetInstant,
            eyebrow = if (bn) "⏳ সময় ফুরিয়ে যাচ্ছে" else "⏳ TIME IS RUNNING OUT",
            title = (if (bn) "৳${fmt(total)}" else "৳${fmt(total)}") +
                if (bn) " এখনো টেবিলে পড়ে আছে" else " is still on the table",
            body = if (bn) {
                "${bnDigits(open.size)} টি মিশন অসম্পূর্ণ। রিসেটের পর আজকের এই সুযোগ আর ফিরবে না।"
            } else {
                "${open.size} mission(s) unfinished. Once the reset hits, today's chance is gone."
            },
            ctaLabel = if (bn) "শেষ করে ফেলুন" else "Finish them",
            laterLabel = if (bn) "ঝুঁকি নেব" else "I'll risk it",
            action = EngagementAction.OPEN_MISSIONS,
            rewardAmount = total,
            countdownLabel = if (bn) "বাকি" else "Left",
            countdownEndMillis = resetInstant
        )
    }

    private fun almostThere(
        running: List<MissionTargetItem>,
        resetAt: Long?,
        bn: Boolean
    ): EngagementPopup? {
        // progressPercent must fall in 50 through 99, since until excludes 100. Among the matches
        // the highest progress wins, and on ties maxByOrNull keeps the first.
        val target = running
            .filter { m ->
                !m.isCompleted && !m.isClaimed &&
                    m.progressPercent in ALMOST_THERE_MIN_PERCENT until 100
            }
            .maxByOrNull { it.progressPercent } ?: return null
        // The hub's remainingAmount is used when it is positive. Otherwise the remainder is target
        // minus current, clamped at zero; for example, 500 and 350 give 150. When the remainder is
        // 0 the title switches to the finish-line text.
        val remaining = target.remainingAmount?.takeIf { it > 0 }
            ?: (target.targetAmount - target.currentAmount).coerceAtLeast(0.0)
        // Any mission kind containing "deposit", in any case, sends the player to the deposit
        // screen. Every other kind opens the casino.
        val isDeposit = target.kind.contains("DEPOSIT", ignoreCase = true)
        // The eventKey uses the tens band of progress. So 73% and 78% share the key ALMOST:id:7,
        // while 80% makes a new one.
        return EngagementPopup(
            kind = EngagementKind.ALMOST_THERE,
            key = "ALMOST:" + target.id + ":" + (target.progressPercent / 10),
            eyebrow = if (bn) "⚡ প্রায় হয়ে গেছে" else "⚡ SO CLOSE",
            title = when {
                remaining > 0 -> if (bn) "আর মাত্র ৳${fmt(remaining)} বাকি!" else "Only ৳${fmt(remaining)} to go!"
                else -> if (bn) "শেষ লাইনের একদম কাছে!" else "You're at the finish line!"
            },
            body = if (bn) {
                "\"${target.title}\" — ${bnDigits(target.progressPercent)}% সম্পন্ন। " +
                    "এখন থামলে এতটা পথ বৃথা যাবে। শেষ করলেই ৳${fmt(target.rewardAmount)} আপনার।"
            } else {
                "\"${target.title}\" is ${target.progressPercent}% done. Don't waste the " +
                    "progress — finish it and ৳${fmt(target.rewardAmount)} is yours."
            },
            ctaLabel = when {
                isDeposit -> if (bn) "ডিপোজিট করে শেষ করুন" else "Deposit to finish"
                else -> if (bn) "খেলা চালিয়ে যান" else "Keep playing"
            },
            laterLabel = if (bn) "পরে" else "Later",
            action = when {
                isDeposit -> EngagementAction.OPEN_DEPOSIT
                else -> EngagementAction.OPEN_CASINO
            },
            rewardAmount = target.rewardAmount.takeIf { it > 0 },
            progressPercent = target.progressPercent,
            countdownLabel = if (bn) "রিসেট হবে" else "Resets in",
            countdownEndMillis = resetAt
        )
    }

    private fun secretUpcoming(t: PlayerTargetsData, bn: Boolean): EngagementPopup? {
        // Upcoming missions are counted whether or not they pay. maxOf cannot fail here because
        // the list is non-empty. amount is dropped when the top reward is 0, and the eventKey
        // joins ids in list order.
        val upcoming = t.dailyTargets.upcoming.filter { !it.isClaimed }
        if (upcoming.isEmpty()) return null
        val top = upcoming.maxOf { it.rewardAmount }
        val n = upcoming.size
        return EngagementPopup(
            kind = EngagementKind.SECRET_UPCOMING,
            key = "SECRET:" + upcoming.joinToString(",") { it.id },
            eyebrow = if (bn) "🔒 গোপন মিশন" else "🔒 LOCKED MISSIONS",
            title = if (bn) "${bnDigits(n)} টি মিশন আনলক হওয়ার অপেক্ষায়…"
                    else "$n missions waiting to unlock…",
            body = if (bn) {
                "সবচেয়ে বড়টার পুরস্কার এখনো গোপন। আগে ভাগে এক ঝলক দেখে নিন।"
            } else {
                "The biggest reward is still under wraps. Sneak a peek before everyone else."
            },
            ctaLabel = if (bn) "এক ঝলক দেখুন" else "Take a peek",
            laterLabel = if (bn) "পরে" else "Later",
            action = EngagementAction.OPEN_MISSIONS,
            rewardAmount = top.takeIf { it > 0 },
            maskReward = true
        )
    }

    private fun lowBalance(
        running: List<MissionTargetItem>,
        balance: Double?,
        bn: Boolean
    ): EngagementPopup? {
        // An unknown balance stays quiet. A balance of 49.99 triggers the popup, while exactly 50
        // does not.
        val b = balance ?: return null
        if (b >= LOW_BALANCE_THRESHOLD) return null
        // Uses the same open-mission filter as reset-soon. With nothing open there is no reward
        // being held up, so no popup is made.
        val open = running.filter { !it.isCompleted && !it.isClaimed && it.rewardAmount > 0 }
        if (open.isEmpty()) return null
        val total = open.sumOf { it.rewardAmount }
        // The eventKey is constant, so only the kind's cooldown limits how often this popup
        // repeats.
        return EngagementPopup(
            kind = EngagementKind.LOW_BALANCE,
            key = "LOW_BALANCE",
            eyebrow = if (bn) "💼 মিশন থেমে আছে" else "💼 MISSIONS PAUSED",
            title = if (bn) "ব্যালেন্স কম, ৳${fmt(total)} মিশন পুরস্কার আটকে আছে"
                    else "Low balance — ৳${fmt(total)} in mission rewards on hold",
            body = if (bn) {
                "টপ-আপ করে আবার দৌড়ে ফিরুন। bKash, Nagad, Rocket বা USDT — সেকেন্ডে।"
            } else {
                "Top up and get back in the race. bKash, Nagad, Rocket or USDT — in seconds."
            },
            ctaLabel = if (bn) "ডিপোজিট করুন" else "Deposit",
            laterLabel = if (bn) "পরে" else "Later",
            action = EngagementAction.OPEN_DEPOSIT,
            rewardAmount = total
        )
    }

    /**
     * Carries no amount, countdown or target, and its constant eventKey is the same for every
     * guest.
     */
    private fun guestWelcome(bn: Boolean) = EngagementPopup(
        kind = EngagementKind.GUEST_WELCOME,
        key = "GUEST_WELCOME",
        eyebrow = if (bn) "🎉 শুধু নতুন সদস্যদের জন্য" else "🎉 NEW PLAYERS ONLY",
        title = if (bn) "আপনার ১০০% ওয়েলকাম বোনাস রেডি" else "Your 100% welcome bonus is ready",
        body = if (bn) {
            "ফ্রি অ্যাকাউন্ট খুলুন আর আনলক করুন প্রতিদিনের নতুন মিশন, সাইন-ইন বোনাস ও ইনস্ট্যান্ট রিবেট।"
        } else {
            "Create a free account to unlock daily missions, sign-in bonuses and instant rebates."
        },
        ctaLabel = if (bn) "ফ্রি অ্যাকাউন্ট খুলুন" else "Create free account",
        laterLabel = if (bn) "শুধু দেখছি" else "Just browsing",
        action = EngagementAction.OPEN_REGISTER
    )

    /** BDT amount formatted by [RewardsTargetsParser]. */
    fun fmt(amount: Double): String = RewardsTargetsParser.formatBdtAmount(amount)

    /**
     * Masked amount: the first digit of the formatted amount stays visible,
     * the remaining digits become "?" (at least two of them); "???" when the
     * formatted amount has no digits.
     */
    fun maskAmount(amount: Double): String {
        // Only the digits of the formatted amount are kept, so any separators or decimal marks
        // vanish from the mask.
        val digits = fmt(amount).filter { it.isDigit() }
        if (digits.isEmpty()) return "???"
        // Example: the digits 1250 give "1???". A single digit 5 still gives "5??", because at
        // least two marks always follow.
        return digits.first() + "?".repeat((digits.length - 1).coerceAtLeast(2))
    }

    /**
     * Looked up by ch - '0', so 12 renders as "১২". Characters that are not digits, such as a
     * minus sign, pass through unchanged.
     */
    private val BN_DIGITS = charArrayOf('০', '১', '২', '৩', '৪', '৫', '৬', '৭', '৮', '৯')

    /** [value] with its ASCII digits rendered as Bengali digits. */
    fun bnDigits(value: Int): String = value.toString().map { ch ->
        if (ch in '0'..'9') BN_DIGITS[ch - '0'] else ch
    }.joinToString("")
}
