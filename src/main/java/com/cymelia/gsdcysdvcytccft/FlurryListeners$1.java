package com.cymelia.gsdcysdvcytccft;

/**
 * The analytics agent's listener, handed to it at start; analytics are a stand-in, so it has
 * nothing to listen to.
 */
class FlurryListeners$1 implements com.flurry.android.a.Listener {
}
