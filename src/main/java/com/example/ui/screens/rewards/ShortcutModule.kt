/*
 * Names five shortcut modules as constants, with declaration order fixing their ordinals.
 */
package com.example.ui.screens.rewards

enum class ShortcutModule {
    SIGN_IN, MISSIONS, REBATE, VIP, INVITE
}
