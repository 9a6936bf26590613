// Stand-in for the support library's PreferenceManager (preference-v7, obfuscated members): inflates preference XML, default SharedPreferences.
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public class PreferenceManager {

    /** The screen shown. */
    public PreferenceScreen c;

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** inflateFromResource: adds the preferences of an XML resource to root, or to a new screen when root is null. */
    public PreferenceScreen a(Context context, int xmlId, PreferenceScreen root) {
        PreferenceScreen screen = root != null ? root : new PreferenceScreen();
        XmlResourceParser parser = context.getResources().getXml(xmlId);
        try {
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG || parser.getName().endsWith("PreferenceScreen"))
                    continue;
                screen.preferences.add(parser.getName().endsWith("ListPreference") ? new ListPreference(context, parser) : new Preference(context, parser));
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException("Cannot read preferences " + xmlId, e);
        } finally {
            parser.close();
        }
        return screen;
    }
}
