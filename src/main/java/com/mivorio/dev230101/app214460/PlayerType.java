/*
 * Player kinds; STREAM is the only value.
 */
package com.mivorio.dev230101.app214460;

public enum PlayerType {
    STREAM
}
