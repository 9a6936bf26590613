// Stand-in for the support library's ListPreference (preference-v7, obfuscated members): picks one of its entries into the default SharedPreferences.
package android.support.v7.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

public class ListPreference extends Preference {

    private final CharSequence[] entries;
    private final CharSequence[] entryValues;
    private final String defaultValue;

    ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        entries = context.getResources().getTextArray(attrs.getAttributeResourceValue(ANDROID_NS, "entries", 0));
        entryValues = context.getResources().getTextArray(attrs.getAttributeResourceValue(ANDROID_NS, "entryValues", 0));
        defaultValue = attrs.getAttributeValue(ANDROID_NS, "defaultValue");
    }

    private int valueIndex() {
        String value = PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
        for (int i = 0; i < entryValues.length; i++) {
            if (entryValues[i].toString().equals(value))
                return i;
        }
        return -1;
    }

    /** getEntry: the entry of the current value, null when the value is none of them. */
    public CharSequence f() {
        int index = valueIndex();
        return index < 0 ? null : entries[index];
    }

    /** Offers the entries; the one picked is stored as this preference's value. */
    @Override
    void onClick() {
        new AlertDialog.Builder(context).setTitle(title).setSingleChoiceItems(entries, valueIndex(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, entryValues[which].toString()).apply();
                dialog.dismiss();
            }
        }).setNegativeButton(android.R.string.cancel, null).show();
    }
}
