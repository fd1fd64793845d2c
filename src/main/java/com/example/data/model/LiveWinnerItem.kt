/*
 * Holds one live-winner record, with display fallbacks for the name and the game.
 */
package com.example.data.model

data class LiveWinnerItem(
    val id: String? = null,
    val username: String? = null,
    val player: String? = null,
    val gameTitle: String? = null,
    val game: String? = null,
    val amount: Double? = null,
    val currency: String? = "BDT",
    val timeAgo: String? = null
) {
    /**
     * Takes username, else player, else "Player". A blank chosen value also gives "Player", so an
     * empty username never falls through to player.
     */
    val displayName: String
        get() = (username ?: player ?: "Player").ifBlank { "Player" }

    /**
     * Same rule: gameTitle, else game, else "Super Ace"; a blank gameTitle skips game.
     */
    val displayGame: String
        get() = (gameTitle ?: game ?: "Super Ace").ifBlank { "Super Ace" }
}
