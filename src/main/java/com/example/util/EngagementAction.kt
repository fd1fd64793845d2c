/*
 * Lists the destinations an engagement popup's call to action can open.
 */
package com.example.util

enum class EngagementAction {
    OPEN_MISSIONS,
    OPEN_REWARDS_HUB,
    OPEN_DEPOSIT,
    OPEN_CASINO,
    OPEN_REGISTER,
}
