/*
 * Defines HOUR, one hour in milliseconds, visible only within this file.
 */
package com.example.util

private const val HOUR = 3_600_000L
