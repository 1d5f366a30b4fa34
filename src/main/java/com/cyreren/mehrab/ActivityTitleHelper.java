package com.cyreren.mehrab;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class ActivityTitleHelper {

    private ActivityTitleHelper() {
    }

    /**
     * The label of the activity at index of activity_000_classes, or "" when the index is out of
     * range or the activity is unknown.
     */
    static String getTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classes.length) {
            return "";
        }
        try {
            ComponentName name = new ComponentName(context,
                    context.getPackageName() + "." + classes[index]);
            PackageManager manager = context.getPackageManager();
            return manager.getActivityInfo(name, 0).loadLabel(manager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
