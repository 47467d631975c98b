/*
 * Gives every screen of the app the same start-up and up navigation. onCreate lets the subclass
 * inflate its layout through the abstract setContentView. Then, when a support action bar exists
 * and the subclass enables its toolbar, it shows the up arrow if isParentReachable says so. The
 * parent is the first class named in getParentClassNamesArray that Class.forName can load; both
 * ParentChecker and the up handler use that one lookup. Subclasses supply the abstract hooks, and
 * the toolbar colour and delayed ad hooks do nothing here.
 */
package com.aldaria.lapoenya;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: sets the screen's content, its title in the action bar and the
 * up arrow back to the parent screen named by getParentClassNamesArray.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether a screen can go up to its parent. */
    static class ParentChecker {

        /** True when one of the activity's parent classes is in the app; this app has the material look throughout. */
        boolean isReachable(AndromoActivity activity, String theme) {
            // Only the class lookup decides the answer; the theme string is not read.
            return parentClass(activity) != null;
        }
    }

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    /** Colours of the toolbar when the screen has them; -1 for none. */
    protected void onToolbarSwatchReady(int baseColor, int textColor) {
    }

    /** Loads ads that wait until the screen is shown. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any subclass code after super.onCreate, so a subclass's findViewById calls
        // already see its layout.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isToolbarEnabled()) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** Ends a screen's options menu; the flag is false on every screen. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean extraItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Looked up again on every tap, so if no listed class loads, the home item goes to the
        // default handling.
        Class<?> parent = parentClass(this);
        if (item.getItemId() == android.R.id.home && parent != null) {
            // CLEAR_TOP brings back a parent instance already in the task by removing the screens
            // above it, instead of stacking a new copy.
            startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the first listed class that loads, in array order, or null when the array is empty
     * or none loads; for example, with names [A, B] where A is absent, the result is B.
     */
    private static Class<?> parentClass(AndromoActivity activity) {
        for (String name : activity.getParentClassNamesArray()) {
            try {
                return Class.forName(name);
            }
            catch (ClassNotFoundException e) {
                // not in this build; try the next
            }
        }
        return null;
    }
}
