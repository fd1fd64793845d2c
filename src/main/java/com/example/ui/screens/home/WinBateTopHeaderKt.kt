/*
 * Suspends while spinning a caller-owned animatable from 0 to 360 over 700 ms.
 */
package com.example.ui.screens.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

private suspend fun animateSpin(spin: Animatable<Float, AnimationVector1D>) {
    // Reset first, or later calls would start at 360 and never move.
    spin.snapTo(0f)
    spin.animateTo(360f, animationSpec = tween(700, easing = FastOutSlowInEasing))
}
