/*
 * Collects permission names through a fluent chain and then asks the system only for those not yet
 * granted, using request code 1. with creates a fresh tool each time, so permissions added for one
 * activity never carry over to another call.
 */
package com.example.jpushdemo;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 权限申请工具：with(activity).addPermission(...).initPermission()
 */
public class RxPermissionsTool {

    private Activity activity;
    private List<String> permissions = new ArrayList<String>();

    public static RxPermissionsTool with(Activity activity) {
        RxPermissionsTool tool = new RxPermissionsTool();
        tool.activity = activity;
        return tool;
    }

    public RxPermissionsTool addPermission(String permission) {
        permissions.add(permission);
        return this;
    }

    public void initPermission() {
        // 只申请还没有授予的权限
        List<String> list = new ArrayList<String>();
        for (String permission : permissions) {
            // Checks each permission on its own, so a list where some are granted and some are not
            // leads to a request for just the missing ones.
            if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                list.add(permission);
            }
        }
        // When every permission is already granted, no request is made, and the activity then gets
        // no permission-result callback.
        if (list.size() > 0) {
            ActivityCompat.requestPermissions(activity, list.toArray(new String[list.size()]), 1);
        }
    }
}
