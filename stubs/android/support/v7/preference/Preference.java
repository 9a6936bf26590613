// Stand-in for the support library's Preference (preference-v7, obfuscated members): a titled row with a summary.
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class Preference {

    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    protected final Context context;
    final String key;
    final CharSequence title;
    private CharSequence summary;
    private TextView summaryView;

    /**
     * Package-private here, unlike the support library, where this constructor is public.
     */
    Preference(Context context, AttributeSet attrs) {
        this.context = context;
        key = attrs.getAttributeValue(ANDROID_NS, "key");
        title = text(attrs, "title");
        summary = text(attrs, "summary");
    }

    private CharSequence text(AttributeSet attrs, String name) {
        int id = attrs.getAttributeResourceValue(ANDROID_NS, name, 0);
        return id != 0 ? context.getText(id) : attrs.getAttributeValue(ANDROID_NS, name);
    }

    /** setSummary */
    public void a(CharSequence summary) {
        this.summary = summary;
        if (summaryView != null)
            summaryView.setText(summary);
    }

    /** The row showing this preference; a tap on it goes to onClick. */
    View createRow(ViewGroup parent) {
        View row = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        ((TextView) row.findViewById(android.R.id.text1)).setText(title);
        summaryView = (TextView) row.findViewById(android.R.id.text2);
        summaryView.setText(summary);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Preference.this.onClick();
            }
        });
        return row;
    }

    void onClick() {
    }
}
