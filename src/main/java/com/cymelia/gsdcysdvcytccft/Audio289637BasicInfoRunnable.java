/*
 * Replaces dialog 3 with dialog 2 on an Audio289637, calling its static track-info helpers around
 * the field assignments in a fixed order.
 */
package com.cymelia.gsdcysdvcytccft;

/**
 * Fallback that shows the info dialog with the item's title and path and every other field blank.
 */
final class Audio289637BasicInfoRunnable implements Runnable {
    final Audio289637 activity;
    final AudioItem item;

    Audio289637BasicInfoRunnable(Audio289637 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // resetTrackInfo runs after dialog 3 is removed and before any info field is assigned.
        Audio289637.resetTrackInfo(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.path;
        Audio289637.updateTrackInfo(this.activity);
        this.activity.infoReady = true;
        // refreshTrackInfoViews runs after updateTrackInfo and infoReady, just before dialog 2 is
        // shown.
        Audio289637.refreshTrackInfoViews(this.activity);
        this.activity.showDialog(2);
    }
}
