/*
 * Looks up a display title for one of the app's activities, found by its position in a
 * string-array resource of class names, and falls back to the application's label.
 */
package com.mivorio.dev230101.app214460;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public class ActivityTitleHelper {

    /**
     * The label of the activity at index in R.array.activity_000_classes. An index outside the
     * array, or an activity that is not declared, gives the application's label.
     */
    static String getTitle(Context context, int activityIndex) {
        PackageManager pm = context.getPackageManager();
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        // The bounds check keeps a negative or too large index, and any index into an empty array,
        // from reaching the array, so such an index goes straight to the application label.
        if (activityIndex >= 0 && activityIndex < classNames.length) {
            String packageName = context.getPackageName();
            try {
                // The component name is the package name, a dot and the array entry, so each entry
                // must be a class name relative to the app's package.
                return pm.getActivityInfo(new ComponentName(packageName, packageName + "." + classNames[activityIndex]), 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
