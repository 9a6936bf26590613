package com.cymelia.gsdcysdvcytccft;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * A fragment for App Preferences settings.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    /**
     * The body is empty, so calling this has no effect.
     */
    @Override
    public final void a() {
    }
}
