/*
 * Bundles hot-priority, category and render-style settings; each is null or empty by default.
 */
package com.example.data.model

data class LayoutConfig(
    val hotPriority: HotPriorityConfig? = null,
    val categories: List<CategoryConfig> = emptyList(),
    val renderStyle: RenderStyleConfig? = null
)
