package com.mivorio.dev546104.app964280;

/**
 * How the player plays a remote track: STREAM plays it while it loads.
 */
enum PlayerType {
    STREAM
}
