/*
 * Preference fragment that inflates the podcast preferences XML and installs it as the manager's
 * screen. It keeps list preferences showing their chosen entry as the summary, and it listens for
 * shared-preference changes only between onResume and onPause.
 */
package com.cymelia.gsdcysdvcytccft;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

	private ListPreference playModePref;

	@Override
	public final void a() {
		// The preference manager a_4 exists only after super.onCreate, so calling this earlier
		// fails fast.
		if (a_4 == null) {
			throw new RuntimeException("This should be called after super.onCreate.");
		}
		PreferenceScreen screen = a_4.a(d_3, R.xml.podcast_preferences, b());
		PreferenceManager preferenceManager = a_4;
		boolean changed;
		// The screen is swapped only when it differs; the old screen has l called on it before
		// being replaced.
		if (screen != preferenceManager.c) {
			if (preferenceManager.c != null) {
				preferenceManager.c.l();
			}
			preferenceManager.c = screen;
			changed = true;
		} else {
			changed = false;
		}
		if (changed && screen != null) {
			b = true;
			// Message 1 is posted only when c_3 is set and none is already queued, so repeated
			// changes do not stack messages.
			if (c_3 && !e.hasMessages(1)) {
				e.obtainMessage(1).sendToTarget();
			}
		}
		// Kept for onResume, which refreshes its summary.
		playModePref = (ListPreference) b().b("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sharedPreferences != null)
			sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the summary on resume, since changes made while paused were not heard by the
		// listener.
		playModePref.a((CharSequence) playModePref.f().toString());
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sharedPreferences != null)
			sharedPreferences.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Preference preference = a(key);
		// Only list preferences get their summary set from the selected entry; other keys are
		// ignored.
		if (preference instanceof ListPreference) {
			preference.a(((ListPreference) preference).f());
		}

	}

}
