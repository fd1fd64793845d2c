/*
 * Enumerates engagement popup kinds, each with a priority, a per-kind cooldown and whether it may
 * be shown as a modal.
 */
package com.example.util

enum class EngagementKind(
    val priority: Int,
    /** Minimum gap between successive showings of the same kind, in milliseconds. */
    val cooldownMs: Long,
    /** Whether this kind may be shown as a modal. */
    val modalEligible: Boolean,
) {
    /**
     * 10,800,000 ms is 3 hours; the others work out to 20 hours for STREAK_AT_RISK, 4 for
     * RESET_SOON, 6 for ALMOST_THERE, 12 for SECRET_UPCOMING and 24 for GUEST_WELCOME and
     * LOW_BALANCE.
     */
    REWARD_READY(priority = 0, cooldownMs = 10_800_000L, modalEligible = true),
    /**
     * A zero cooldown sets no minimum gap between showings.
     */
    NEW_MISSION(priority = 1, cooldownMs = 0, modalEligible = true),
    STREAK_AT_RISK(priority = 2, cooldownMs = 72_000_000L, modalEligible = true),
    RESET_SOON(priority = 3, cooldownMs = 14_400_000L, modalEligible = true),
    ALMOST_THERE(priority = 4, cooldownMs = 21_600_000L, modalEligible = true),
    GUEST_WELCOME(priority = 5, cooldownMs = 86_400_000L, modalEligible = true),
    /**
     * These last two kinds are the only ones not modal eligible.
     */
    SECRET_UPCOMING(priority = 6, cooldownMs = 43_200_000L, modalEligible = false),
    LOW_BALANCE(priority = 7, cooldownMs = 86_400_000L, modalEligible = false),
}
