package com.TalriVan.LaguKatholikMadahBakti;

/**
 * The kind of player the screens drive. Streaming through AudioService is the only one.
 */
public enum PlayerType {
    /**
     * The only value, so code choosing a player has one case.
     */
    STREAM
}
