package com.cymelia.gsdcysdvcytccft;

import android.os.AsyncTask;

/**
 * Common base of the track-info lookups. Screens keep the running one in a field so that they can
 * cancel it; a cancelled task calls back nothing.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
