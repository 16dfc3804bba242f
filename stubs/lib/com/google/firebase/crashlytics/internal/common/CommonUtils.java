/*
 * Judges root from build tags and fixed su paths; the context argument is never read.
 */
package com.google.firebase.crashlytics.internal.common;

import android.content.Context;
import android.os.Build;

import java.io.File;

/**
 * Stand-in for the one member of Firebase Crashlytics' CommonUtils that SplashScreenActivity calls:
 * isRooted(Context). No Crashlytics release served here keeps that signature, so the check is
 * written here from its caller: a device counts as rooted when its build is signed with test keys
 * or an su binary (or the Superuser app) is present.
 */
public class CommonUtils {
    private static final String[] ROOT_FILES = {
            "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
            "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su"
    };

    public static boolean isRooted(Context context) {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String path : ROOT_FILES) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
