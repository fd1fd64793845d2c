/*
 * Lists ten icon animation styles that a category tab item can select.
 */
package com.example.ui.screens.home

enum class TabIconMotion {
    None,
    Flame,
    Bounce,
    DiceShake,
    Twinkle,
    Jiggle,
    Pulse,
    Wave,
    Swing,
    TrophyPop,
}
