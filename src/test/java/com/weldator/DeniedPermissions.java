package com.weldator;

import android.content.pm.PackageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.util.HashSet;
import java.util.Set;

/**
 * The phone's package manager, with the permissions that the user denied the app in the
 * settings. Robolectric's own grants every permission of the manifest to the app.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class DeniedPermissions extends ShadowApplicationPackageManager {
    static final Set<String> denied = new HashSet<>();

    @Implementation
    @Override
    protected int checkPermission(String permission, String packageName) {
        return denied.contains(permission) ? PackageManager.PERMISSION_DENIED : super.checkPermission(permission, packageName);
    }
}
