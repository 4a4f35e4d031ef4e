/*
 * Gives the app's screens a common setup. onCreate first lays out the content through the
 * subclass's setContentView. When the subclass enables the toolbar, it makes the layout's toolbar
 * the support action bar, shows the up button where the screen allows it, and reports the
 * toolbar's background color. Subclasses supply the layout, the flags and the parent class names,
 * and ParentChecker reads those names to decide whether a parent class exists.
 */
package com.garvevik.construction;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: shows the screen's layout with its toolbar as the action bar, and
 * the up button where the screen has a parent to go up to.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Whether a screen's parent screen can be reached from it. */
    static class ParentChecker {
        /** True when the screen names a parent class, other than its own, that the app has. */
        boolean isReachable(Activity activity, String style) {
            // Only subclasses carry parent names, so any other activity counts as having no
            // parent.
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                String className = activity.getPackageName() + "." + name;
                // A name that resolves to the screen's own class is skipped, so a screen never
                // counts as its own parent.
                if (!className.equals(activity.getClass().getName())) {
                    try {
                        // Loading the class by name is the existence test. The first name that
                        // loads answers true, and an empty array falls through to false.
                        Class.forName(className);
                        return true;
                    } catch (ClassNotFoundException e) {
                        // not in this app
                    }
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The toolbar is looked up in the layout set here, so with the toolbar enabled this layout
        // must hold R.id.toolbar.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // The up button shows for detail screens, or when the subclass reports a reachable
                // parent; without an action bar this step is skipped.
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            }
            Drawable background = toolbar.getBackground();
            // Only a plain color background yields a color; any other drawable, or none, reports
            // -1, and the second value is always -1.
            onToolbarSwatchReady(background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1, -1);
        }
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** Lays out the screen. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** The class names, relative to the package, of the screen's parents. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Told of the toolbar's color, -1 for none. */
    protected void onToolbarSwatchReady(int color, int lightColor) {
    }

    /** Called when ads may be loaded, after the screen is up. */
    public void onDelayedAdLoad() {
    }

    /** Ends the options menu that a screen has filled. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showCommonItems) {
        // Ignores the inflater and the flag and returns what the platform's onCreateOptionsMenu
        // returns for the menu.
        return super.onCreateOptionsMenu(menu);
    }
}
