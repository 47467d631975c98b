/*
 * Player kinds saved in preferences; STREAM is the only one and the default.
 */
package com.aldaria.lapoenya;

/**
 * How the audio screens play their tracks: streamed by AudioService.
 */
enum PlayerType {
    STREAM
}
