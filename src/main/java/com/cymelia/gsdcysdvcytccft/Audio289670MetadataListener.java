/*
 * Download listener bound to one activity and one item. Loaded metadata goes with the item to
 * showTrackInfo, and an error stores the response text in lastBadHtml for codes -1 and -3 only.
 */
package com.cymelia.gsdcysdvcytccft;

// Callback for loading track metadata
final class Audio289670MetadataListener implements MetadataTask.DownloadListener {
        final Audio289670 activity;
        final AudioItem item;

        Audio289670MetadataListener(Audio289670 activity, AudioItem item) {
                this.activity = activity;
                this.item = item;
            }



        @Override
        public final void onMetadataLoaded (TrackMetadata track) {
                activity.showTrackInfo(item, track);
            }

        @Override
        public final void onError (String badHTML, int errorStatus) {
                switch ( errorStatus ) {
                    case -3:
                    case -1:
                            // Remember the response that caused the error
                            activity.lastBadHtml = badHTML;
                            break;
                    // Every other error code leaves lastBadHtml as it was, and this listener does
                    // nothing else.
                    default:
                        break;
                    }
            }
    }
