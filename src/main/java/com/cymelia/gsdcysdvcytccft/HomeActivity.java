/*
 * Builds its list from the app's own manifest: each declared activity whose parent activity is
 * this class becomes one row, titled by its label. A tap starts the activity at that row's
 * position by class name.
 */
package com.cymelia.gsdcysdvcytccft;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: lists the playlist screens (the manifest's activities whose parent is this one)
 * by their titles and opens the one tapped.
 */
public class HomeActivity extends ListActivity {

    /**
     * Index-aligned with the adapter's titles, because both are filled in the same loop.
     */
    private final List<String> screenClassNames = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<CharSequence> titles = new ArrayList<>();
        try {
            PackageManager packageManager = getPackageManager();
            for (ActivityInfo info : packageManager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                // Activities without a parent have a null parentActivityName, which equals()
                // rejects.
                if (getClass().getName().equals(info.parentActivityName)) {
                    screenClassNames.add(info.name);
                    titles.add(info.loadLabel(packageManager));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A lookup of the app's own package is not expected to fail, so a failure is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        // The position indexes the class names directly, relying on the order the loop kept.
        startActivity(new Intent().setClassName(this, screenClassNames.get(position)));
    }
}
