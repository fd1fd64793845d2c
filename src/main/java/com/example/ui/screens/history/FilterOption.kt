/*
 * Pairs a filter key with the label and icon it displays.
 */
package com.example.ui.screens.history

import androidx.compose.ui.graphics.vector.ImageVector

private data class FilterOption(val key: String, val label: String, val icon: ImageVector)
