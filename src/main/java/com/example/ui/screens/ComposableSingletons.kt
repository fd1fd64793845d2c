/*
 * Holds prebuilt composable lambdas for a snackbar and for close and copy icons. Because they are
 * fields of an object, each lambda is created once, and callers pass these same instances rather
 * than building new ones on every composition.
 */
package com.example.ui.screens

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object ComposableSingletons {
  /**
   * Draws the given snackbar data inside a Snackbar with a fixed container color, white content
   * and 10 dp rounded corners. The message and any action come from snackbarData.
   */
  internal val snackbar:
        @Composable
        (SnackbarData) -> Unit =
          { snackbarData: SnackbarData ->
            Snackbar(
              snackbarData = snackbarData,
              containerColor = Color(0xFF142247),
              contentColor = Color.White,
              shape =
                RoundedCornerShape(
                  10.dp
                ),
            )
          }

  internal val closeIcon:
        @Composable
        () -> Unit =
          {
            Icon(
              imageVector = Icons.Default.Close,
              contentDescription =
                "Close",
              tint = Color(0xFF94A3B8),
            )
          }

  internal val copyIcon:
        @Composable
        () -> Unit =
          {
            Icon(
              imageVector = Icons.Default.ContentCopy,
              contentDescription =
                "Copy",
              tint = Color(0xFFF59E0B),
            )
          }

  /**
   * Has the same icon, description and tint as closeIcon, so either field can be passed where a
   * close icon is needed.
   */
  internal val otherCloseIcon:
        @Composable
        () -> Unit =
          {
            Icon(
              imageVector = Icons.Default.Close,
              contentDescription =
                "Close",
              tint = Color(0xFF94A3B8),
            )
          }
}
