// Stand-in for the support library's PreferenceScreen (preference-v7, obfuscated members): the preferences of one screen.
package android.support.v7.preference;

import java.util.ArrayList;
import java.util.List;

public class PreferenceScreen {

    final List<Preference> preferences = new ArrayList<>();

    /** findPreference */
    public Preference b(String key) {
        for (Preference preference : preferences) {
            if (preference.key != null && preference.key.equals(key))
                return preference;
        }
        return null;
    }

    /** onDetached: nothing is attached, so nothing to let go of. */
    public void l() {
    }
}
