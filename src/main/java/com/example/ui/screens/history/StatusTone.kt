/*
 * Four status tones, private and so usable only within this file.
 */
package com.example.ui.screens.history

private enum class StatusTone { Success, Pending, Failed, Neutral }
