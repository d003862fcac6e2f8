/*
 * Static wrapper that gets a system service by class from the activity.
 */
package com.dalterio;

public final class SystemServiceHelper {

    public static Object getService(MainActivity pActivity, Class pClass) {
        return pActivity.getSystemService(pClass);
    }
}
