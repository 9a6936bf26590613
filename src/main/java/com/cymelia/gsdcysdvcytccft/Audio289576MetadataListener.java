package com.cymelia.gsdcysdvcytccft;

/**
 * Receives the downloaded track metadata of an audio item.
 */
final class Audio289576MetadataListener implements MetadataTask.DownloadListener {
        final Audio289576 owner;
        final AudioItem item;

        Audio289576MetadataListener(Audio289576 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onMetadataLoaded(TrackMetadata t) {
            owner.showTrackInfo(item, t);
        }

        /**
         * Only codes -3 and -1 store the error text in owner.lastBadHtml. Any other failure code
         * leaves the owner unchanged.
         */
        @Override
        public final void onError(String err, int code) {
            switch (code) {

                case -3:
                case -1:
                    owner.lastBadHtml = err;
                    break;

                default:
                    break;
            }

        }
    }
