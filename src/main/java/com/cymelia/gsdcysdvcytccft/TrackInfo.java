package com.cymelia.gsdcysdvcytccft;

/**
 * Tags of an asset or file track; absent tags are null. Duration is in milliseconds, 0 if unknown.
 */
final class TrackInfo {

    String title;
    String artist;
    String album;
    String year;
    String description;
    long duration;
}
