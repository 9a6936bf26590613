package com.cymelia.gsdcysdvcytccft;

/**
 * The states of an interstitial ad, as InterstitialHelperBase.getAdState() reports them.
 */
public final class AdState {

    public static final int NONE = 0;
    public static final int SHOWN = 1;
    public static final int LEFT_APPLICATION = 2;
    public static final int CLOSED = 3;
}
