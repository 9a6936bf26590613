package com.cymelia.gsdcysdvcytccft;

/**
 * How podcast episodes are played by default: the values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlayerType {
    STREAM, DOWNLOAD
}
