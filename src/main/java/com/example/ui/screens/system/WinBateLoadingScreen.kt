/*
 * Draws a full-screen loading screen in two stages. The first is a timed intro in which a drop
 * falls, bursts and the wordmark is unmasked. The second is an endless rain loop. A single
 * Animatable, intro, holds the intro time in milliseconds. A LaunchedEffect drives it, and both
 * the Canvas and the wordmark's layer and draw modifiers read it, so every effect stays in step on
 * one timeline. A separate infinite transition, idle, gives a 0..1 phase for the rain loop, which
 * is drawn only once intro reaches IntroMs. When the system animator duration scale is 0, the
 * intro is skipped and the screen stays static.
 */
package com.example.ui.screens.system

import android.provider.Settings
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.WinBateBackground
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.delay

// WinBate's custom loading screen.
//
// Intro: a single bright drop falls onto the WINBATE wordmark and bursts
// into a small spray of droplets, after which the wordmark reveals itself
// through a circular mask expanding outward from its center.
@Composable
fun WinBateLoadingScreen(
    isBn: Boolean,
    modifier: Modifier = Modifier,
    onIntroFinished: () -> Unit = {},
) {
    val context = LocalContext.current
    // Read once and remembered, so a change to the system setting while this screen is shown has
    // no effect on it; if the lookup throws, animations stay enabled.
    val reduceMotion = remember {
        try {
            val scale = Settings.Global.getFloat(
                context.contentResolver,
                Settings.Global.ANIMATOR_DURATION_SCALE,
                1f,
            )
            scale == 0f
        } catch (_: Exception) {
            false
        }
    }

    // 0 = intro start, RevealEnd ms = fully revealed, IntroMs = idle loop starts.
    val intro = remember {
        // With reduced motion the timeline starts at IntroMs, so the reveal progress is already 1
        // and the wordmark shows at full size with no mask.
        Animatable(
            if (reduceMotion) IntroMs else 0f,
        )
    }

    LaunchedEffect(reduceMotion) {
        if (reduceMotion) {
            onIntroFinished()
            return@LaunchedEffect
        }
        // Runs from 0 to 1080 ms over 1080 ms, so the value tracks real elapsed milliseconds
        // during the fall, burst and reveal.
        intro.animateTo(RevealEnd, tween(durationMillis = RevealEnd.toInt(), easing = LinearEasing))
        delay(WORDMARK_HOLD_MS)
        // The callback fires after the 350 ms hold, before the 420 ms step from 1080 to 1500 that
        // unlocks the rain loop.
        onIntroFinished()
        intro.animateTo(IntroMs, tween(durationMillis = 420, easing = LinearEasing))
    }

    // Idle loop after the intro: rain — a drop falls from above, lands on the
    // wordmark and splashes into droplets.
    val idle: State<Float>
    // The branch is fixed for the screen's lifetime because reduceMotion is remembered, so the
    // composable calls made here stay the same on every recomposition.
    if (reduceMotion) {
        idle = remember { mutableFloatStateOf(0f) }
    } else {
        // The transition starts at first composition, not when the intro ends, so the rain phase
        // at t = 1500 is wherever the 1800 ms cycle happens to be.
        val transition = rememberInfiniteTransition(label = "loadingIdle")
        idle = transition.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(IDLE_PERIOD_MS, easing = LinearEasing),
            ),
            label = "idleDrop",
        )
    }

    val description = if (isBn) "WinBate লোড হচ্ছে" else "Loading WinBate"

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(WinBateBackground)
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        // Drop animation drawn behind the wordmark
        Canvas(modifier = Modifier.fillMaxSize()) {
            // The values are read inside the draw lambda, so animation ticks redraw the Canvas
            // without recomposing the screen.
            val t = intro.value
            val cx = center.x
            val cy = center.y
            val px = 1.dp.toPx()

            if (reduceMotion) return@Canvas

            // --- Intro: single drop falls and lands on the wordmark ---
            if (t in FallStart..Impact) {
                // Ease-in fall so it accelerates like gravity
                val p = (t - FallStart) / (Impact - FallStart)
                // Cubic ease-in: at t = 290, p = 230/460 = 0.5 and ease = 0.125, so the drop has
                // covered only an eighth of the way from 60 dp above the top edge to the center.
                val ease = p * p * p
                val startY = -60f * px
                val endY = cy
                val dropY = startY + (endY - startY) * ease
                // Slight stretch while falling (motion blur feel)
                drawDrop(
                    bottomCenter = Offset(cx, dropY),
                    radius = 13f * px,
                    stretch = 1f + 0.9f * p,
                )
            }
            // Burst of droplets after impact
            if (t in Impact..Impact + 750f) {
                // At t = 895, age = 0.375 and life = 0.5, so alpha = 0.7 and the radius factor is
                // 0.725. Alpha stays at 1 for roughly the first 214 ms, until life drops below
                // about 0.714.
                val age = (t - Impact) / 1000f
                val life = 1f - (t - Impact) / 750f
                for ((ang, spread, s) in Droplets) {
                    // Every angle lies between -160° and -20°, so sin is negative and each droplet
                    // starts moving up (screen y grows downward). The age² term then pulls it back
                    // down like gravity.
                    val rad = ang * (Math.PI.toFloat() / 180f)
                    val dist = 330f * px * spread * age
                    val x = cx + cos(rad) * dist
                    val y = cy + sin(rad) * dist + 750f * px * age * age
                    drawCircle(
                        color = DropYellow.copy(alpha = clamp01(1.4f * life)),
                        radius = 3.4f * px * s * (0.45f + 0.55f * life),
                        center = Offset(x, y),
                    )
                }
            }

            // --- Rain loop ---
            if (t >= IntroMs) {
                val p = idle.value
                // The splash point sits 64 dp below the screen center, not at the center where the
                // intro drop lands.
                val splashCenter = Offset(cx, cy + 64f * px)
                // Out of the 1800 ms cycle, 0..0.42 (756 ms) is the fall, 0.42..0.80 (684 ms) is
                // the splash, and the last 0.20 (360 ms) draws nothing, which is the pause.
                if (p < 0.42f) {
                    // Fall from above down onto the splash point
                    val f = p / 0.42f
                    // The alpha below reaches 1 once f = 1/3, so the drop fades in during the
                    // first third of its fall.
                    val ease = f * f * f
                    val startY = splashCenter.y - 70f * px
                    val endY = splashCenter.y
                    val y = startY + (endY - startY) * ease
                    drawDrop(
                        bottomCenter = Offset(splashCenter.x, y),
                        radius = 5f * px,
                        stretch = 1f + 0.6f * f,
                        alpha = clamp01(3f * f),
                    )
                } else if (p < 0.80f) {
                    // Droplet bounce rising from the splash point
                    val age = 0.45f * ((p - 0.42f) / 0.38f)
                    // age is capped at 0.45 and life falls from 1 to 0 across the splash window,
                    // so these droplets travel a shorter distance and stay smaller than the intro
                    // burst.
                    val life = 1f - (p - 0.42f) / 0.38f
                    for ((ang, spread, s) in Droplets) {
                        val rad = ang * (Math.PI.toFloat() / 180f)
                        val dist = 120f * px * spread * age
                        val x = splashCenter.x + cos(rad) * dist
                        val y = splashCenter.y + sin(rad) * dist + 450f * px * age * age
                        drawCircle(
                            color = DropYellow.copy(alpha = clamp01(1.3f * life)),
                            radius = 1.8f * px * s * (0.5f + 0.5f * life),
                            center = Offset(x, y),
                        )
                    }
                }
            }
        }

        // The wordmark: revealed via a circular mask growing from its center.
        Text(
            text = "WINBATE",
            style = TextStyle(
                color = DropYellow,
                fontSize = 46.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 5.sp,
            ),
            modifier = Modifier
                .graphicsLayer {
                    // This must match the progress formula in drawWithContent, or the scale and
                    // the mask would disagree. For example, t = 820 gives p = 260/520 = 0.5.
                    val p = clamp01((intro.value - RevealStart) / (RevealEnd - RevealStart))
                    // easeOutBack goes from 0 to 1 and briefly overshoots 1, so the wordmark grows
                    // from 0.82 to a little past full size, then settles at 1.
                    val scale = 0.82f + 0.18f * easeOutBack(p)
                    scaleX = scale
                    scaleY = scale
                    // This keeps the text invisible until the reveal starts at t = 560, while the
                    // burst is still being drawn.
                    alpha = if (p > 0f) 1f else 0f
                    // Offscreen compositing makes the DstIn mask below cut only the text layer,
                    // not the background behind it.
                    compositingStrategy = CompositingStrategy.Offscreen
                }
                .drawWithContent {
                    drawContent()
                    val p = clamp01((intro.value - RevealStart) / (RevealEnd - RevealStart))
                    if (p < 1f) {
                        // Circular reveal expanding from the center
                        val w = size.width
                        val h = size.height
                        // The radius is 1.1 times the half-diagonal, so at p near 1 the soft edge
                        // between stops 0.82 and 1 has cleared the corners.
                        val maxR = Math.hypot((w / 2f).toDouble(), (h / 2f).toDouble()).toFloat() * 1.1f
                        // At p = 0.5, easeOut gives 0.875, so the mask covers 87.5% of maxR. The
                        // floor of 1 keeps the gradient radius positive at p = 0.
                        val radius = (easeOut(p) * maxR).coerceAtLeast(1f)
                        // DstIn keeps the text only where the gradient is opaque, which is inside
                        // 82% of the radius, fading out to its edge. Once p reaches 1 the mask is
                        // skipped and the whole text shows.
                        drawRect(
                            brush = Brush.radialGradient(
                                colorStops = arrayOf(
                                    0f to Color.Black,
                                    0.82f to Color.Black,
                                    1f to Color.Transparent,
                                ),
                                center = center,
                                radius = radius,
                            ),
                            blendMode = BlendMode.DstIn,
                        )
                    }
                },
        )
    }
}

// --- Timing (ms of the intro timeline) ---
private const val FallStart = 60f
/**
 * The burst window, Impact to Impact + 750 ms (520 to 1270), overlaps the reveal from RevealStart
 * to RevealEnd.
 */
private const val Impact = 520f
private const val RevealStart = 560f
private const val RevealEnd = 1080f
private const val WORDMARK_HOLD_MS = 350L

// A "rain" cycle: drop falls → splash → pause.
private const val IDLE_PERIOD_MS = 1800
/**
 * This must be at least RevealEnd, because the LaunchedEffect animates from RevealEnd up to this
 * value.
 */
private const val IntroMs = 1500f

// Droplet burst: angle (deg), spread, size
private val Droplets = listOf(
    Triple(-160f, 0.80f, 0.85f),
    Triple(-132f, 1.00f, 1.00f),
    Triple(-110f, 1.15f, 0.75f),
    Triple(-70f, 1.12f, 0.80f),
    Triple(-48f, 0.98f, 1.00f),
    Triple(-20f, 0.82f, 0.85f),
)

/**
 * This color is used for the wordmark and the droplets, and as the middle stop of the drop's
 * gradient.
 */
private val DropYellow = Color(0xFFFFD60A)
private val DropYellowLight = Color(0xFFFFF1A6)
private val DropYellowDeep = Color(0xFFF5B400)

/**
 * Keeps alphas and progress values in 0..1 even when their raw formulas go past either end, such
 * as 1.4 × life.
 */
private fun clamp01(v: Float) = v.coerceIn(0f, 1f)

// ease-out cubic: fast start, gentle finish
private fun easeOut(p: Float): Float {
    val q = 1f - p
    // Example: p = 0.5 gives q = 0.5, so the result is 1 − 0.125 = 0.875.
    return 1f - q * q * q
}

// ease-in cubic: gravity-like acceleration
private fun easeIn(p: Float): Float = p * p * p

/**
 * It returns exactly 0 at p = 0 and 1 at p = 1, and it rises above 1 in between.
 */
private fun easeOutBack(p: Float): Float {
    val c1 = 1.70158f
    val c3 = c1 + 1f
    val q = p - 1f
    return 1f + c3 * q * q * q + c1 * q * q
}

// A teardrop with its tip pointing up and its round end resting on bottomCenter.
private fun DrawScope.drawDrop(
    bottomCenter: Offset,
    radius: Float,
    stretch: Float,
    alpha: Float = 1f,
) {
    val cx = bottomCenter.x
    // Moving the circle center up by one radius puts the lowest point of the round part on
    // bottomCenter.
    val cy = bottomCenter.y - radius
    // With radius 13 and stretch 1 the tip is 27.3 px above the center. The fall stretch of up to
    // 1.9 lengthens only the tip, not the width.
    val h = radius * 2.1f * stretch // height of the tip above the round part's center
    val w = radius

    val path = Path().apply {
        // The outline runs from the tip down the right curve to the circle's rightmost point, then
        // along a 180° arc through the bottom to the leftmost point, then back up to the tip.
        moveTo(cx, cy - h)
        // right bulge
        cubicTo(cx + w * 0.20f, cy - h * 0.55f, cx + w, cy - w * 0.7f, cx + w, cy)
        // bottom half arc
        arcTo(
            rect = Rect(cx - w, cy - w, cx + w, cy + w),
            startAngleDegrees = 0f,
            sweepAngleDegrees = 180f,
            forceMoveTo = false,
        )
        // left bulge
        cubicTo(cx - w, cy - w * 0.7f, cx - w * 0.20f, cy - h * 0.55f, cx, cy - h)
        // The last cubic already ends at the tip, so close() only marks the contour as closed for
        // filling.
        close()
    }

    // The vertical gradient spans from the tip to the bottom of the round part, so its three stops
    // stretch along with the drop.
    drawPath(
        path = path,
        brush = Brush.verticalGradient(
            colors = listOf(DropYellowLight, DropYellow, DropYellowDeep),
            startY = cy - h,
            endY = cy + w,
        ),
        alpha = alpha,
    )
    // small highlight
    drawOval(
        color = Color.White.copy(alpha = 0.75f * alpha),
        topLeft = Offset(cx - w * 0.55f, cy - w * 0.55f),
        size = Size(w * 0.38f, w * 0.62f),
    )
}
