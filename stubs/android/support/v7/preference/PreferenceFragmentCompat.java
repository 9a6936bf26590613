// Stand-in for the support library's PreferenceFragmentCompat (preference-v7, obfuscated members), resting on the platform Fragment.
package android.support.v7.preference;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public abstract class PreferenceFragmentCompat extends Fragment {

    /** The preference manager, set in onCreate. */
    protected PreferenceManager a_4;
    /** The context the preferences are built in. */
    protected Context d_3;
    /** Set once there is a screen of preferences to show. */
    protected boolean b;
    /** Set once the list view exists. */
    protected boolean c_3;
    /** Message 1 binds the screen's preferences into the list view. */
    protected final Handler e = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            bindPreferences();
        }
    };
    private LinearLayout list;

    /** onCreatePreferences */
    public abstract void a();

    /** getPreferenceScreen */
    public PreferenceScreen b() {
        return a_4.c;
    }

    /** findPreference */
    public Preference a(String key) {
        return b() == null ? null : b().b(key);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        d_3 = getActivity();
        a_4 = new PreferenceManager();
        a();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new LinearLayout(getActivity());
        list.setOrientation(LinearLayout.VERTICAL);
        return list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        c_3 = true;
        if (b)
            bindPreferences();
    }

    private void bindPreferences() {
        list.removeAllViews();
        for (Preference preference : b().preferences)
            list.addView(preference.createRow(list));
    }
}
