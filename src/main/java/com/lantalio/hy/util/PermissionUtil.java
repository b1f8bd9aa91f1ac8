/*
 * Reports whether the app holds the given permission, checked against the ProjectManager context;
 * any result other than PERMISSION_GRANTED yields false.
 */
package com.lantalio.hy.util;

import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.lantalio.hy.ProjectManager;

public class PermissionUtil
{
    public static boolean hasPermission(String permission) {
        if (ContextCompat.checkSelfPermission(ProjectManager.getInstance().getContext(), permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }
}
