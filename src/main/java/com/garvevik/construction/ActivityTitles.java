/*
 * Looks up a screen's title: the index picks a class name from a resource array, the package name
 * is prefixed to make a component, and that activity's manifest label is loaded. An index out of
 * range, or a component the package manager does not know, yields the application's label.
 */
package com.garvevik.construction;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the app's screens, by their index in R.array.activity_000_classes: the label the
 * manifest gives the screen, or the app's label for an index that names none.
 */
final class ActivityTitles {
    private ActivityTitles() {
    }

    static String getTitle(Context context, int activityIndex) {
        PackageManager pm = context.getPackageManager();
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        // A negative or too large index skips the lookup, so index 5 in a three-name array returns
        // the app's label.
        if (activityIndex >= 0 && activityIndex < classes.length) {
            try {
                ComponentName name = new ComponentName(context, context.getPackageName() + "." + classes[activityIndex]);
                return pm.getActivityInfo(name, 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // falls back to the app's label
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
