package com.talnelin.camel.util;

import android.content.pm.PackageManager;

/**
 * description ：权限验证工具
 */
public abstract class PermissionUtil {

    /**
     * 验证权限是否被同意
     */
    public static boolean verifyPermissions(int[] grantResults) {
        // At least one result must be checked.
        if(grantResults.length < 1){
            // An empty array counts as not granted, rather than as vacuously all granted.
            return false;
        }

        // Verify that each required permission has been granted, otherwise return false.
        for (int result : grantResults) {
            // One denied result fails the whole set.
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
