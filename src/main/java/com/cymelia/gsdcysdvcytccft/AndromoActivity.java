package com.cymelia.gsdcysdvcytccft;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens: sets the screen's content view and action bar, adds the preferences
 * item to the options menu and leads Up to the parent ("activity 000") screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Options menu item opening PodcastPreferences. */
    private static final int MENU_PREFERENCES = Menu.FIRST + 100;

    /** Sets the screen's layout; called right after super.onCreate, before the screen's own onCreate code. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** Class names of the parent screen that Up leads to (R.array.activity_000_classes). */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean getHandleCustomWindowColor();

    /** A toolbar colour is known: background colour and text colour, -1 for none. */
    protected abstract void onToolbarSwatchReady(int colorSwatch, int textSwatch);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * The screen's views exist now, so it gets the toolbar colour (the theme's primary colour) for
     * its controls.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarColor = ThemeUtils.resolveColor(this, android.R.attr.colorPrimary);
        onToolbarSwatchReady(toolbarColor != 0 ? toolbarColor : -1, -1);
    }

    /**
     * The screens' receivers take only this app's broadcasts: from Android 13 on they are
     * registered as not exported, as AudioCacheService's are.
     */
    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            return registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        return super.registerReceiver(receiver, filter);
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(resId);
        else
            setTitle(resId);
    }

    /** Ends the screens' onCreateOptionsMenu(Menu): adds the preferences item and shows the menu. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        menu.add(Menu.NONE, MENU_PREFERENCES, Menu.NONE, R.string.options_menu_preferences);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_PREFERENCES) {
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;
        }
        if (item.getItemId() != android.R.id.home)
            return super.onOptionsItemSelected(item);
        // Up: back to the parent screen if there is one, else just leave this one.
        Class<?> parent = isParentReachable() ? ActivityHelper.findParent(this) : null;
        if (parent != null)
            startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
        return true;
    }

    /** Decides whether a screen has a parent screen to go Up to. */
    public static class ActivityHelper {

        /** True when an entry of the screen's parent class names is an Activity other than the screen itself. */
        public boolean isReachable(Context context, String flavor) {
            return context instanceof AndromoActivity && findParent((AndromoActivity) context) != null;
        }

        static Class<?> findParent(AndromoActivity activity) {
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    Class<?> parent = Class.forName(name);
                    if (Activity.class.isAssignableFrom(parent) && parent != activity.getClass())
                        return parent;
                } catch (ClassNotFoundException e) {
                    // not a class of this app: try the next name
                }
            }
            return null;
        }
    }
}
