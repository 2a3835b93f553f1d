/*
 * Builds the sectioned permission list for one package on a background thread, then hands it to
 * the owner's adapter on the main thread. Each requested permission is looked up. Dangerous ones
 * go to the dangerous group. Non-dangerous "android.permission." names go to the normal group, and
 * the rest go to the custom group. Any non-empty group is preceded by a header item that shows its
 * size, and the groups come in the order dangerous, normal, custom. The grant state of each
 * permission is checked against the package. The result is delivered only if the fragment is still
 * attached to a live activity.
 */
package com.app.detail.fragment;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import com.app.detail.MainApplication;
import com.app.detail.R;
import com.app.detail.util.TaskExecutor;

import java.util.ArrayList;
import java.util.List;

class PermissionLoader implements Runnable {
    final PermissionFragment owner;
    final PackageInfo info;

    PermissionLoader(PermissionFragment owner, PackageInfo info) {
        this.owner = owner;
        this.info = info;
    }

    @Override
    public void run() {
        PermissionFragment.PermissionItem dangerTitle;
        PermissionFragment.PermissionItem normalTitle;
        PermissionFragment.PermissionItem customTitle;
        List<PermissionFragment.PermissionItem> viewList;
        // A package that requests no permissions gets an empty list, which is still posted and so
        // clears any earlier rows.
        if (info.requestedPermissions == null) {
            viewList = new ArrayList<>();
        } else {
            // Uses the application context, so the lookups and labels do not depend on the fragment
            // staying attached.
            Context context = MainApplication.getInstance();
            PackageManager pm = context.getPackageManager();
            ArrayList<PermissionFragment.PermissionItem> danger = new ArrayList<>();
            ArrayList<PermissionFragment.PermissionItem> normal = new ArrayList<>();
            ArrayList<PermissionFragment.PermissionItem> custom = new ArrayList<>();
            ArrayList<PermissionFragment.PermissionItem> permissionList = new ArrayList<>();
            viewList = permissionList;
            String[] requested = info.requestedPermissions;
            for (String p : requested) {
                // PermissionItem is a non-static inner class, so it has to be created through the
                // fragment instance.
                PermissionFragment.PermissionItem item = owner.new PermissionItem();
                item.title = p;
                try {
                    PermissionInfo permissionInfo = pm.getPermissionInfo(p, 0);
                    // Checks whether this permission is granted to the inspected package, not to
                    // this app.
                    item.granted = pm.checkPermission(p, info.packageName) == PackageManager.PERMISSION_GRANTED;
                    // PROTECTION_MASK_BASE removes the flag bits, so a dangerous permission that
                    // also carries extra flags is still classified as dangerous.
                    if ((permissionInfo.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS) {
                        item.showIcon = true;
                        danger.add(item);
                    } else {
                        if (item.title.startsWith("android.permission.")) {
                            item.showIcon = false;
                            normal.add(item);
                        } else {
                            // Custom items keep showIcon false, so the adapter shows their full
                            // name without stripping any prefix.
                            custom.add(item);
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

            if (danger.size() != 0) {
                dangerTitle = owner.new PermissionItem();
                dangerTitle.viewType = -1;
                // The header reads the section label followed by the count, for example
                // "<label>(3)" for three dangerous permissions.
                dangerTitle.title = context.getString(R.string.label_danger) + "(" + danger.size() + ")";
                // Only the dangerous header sets showIcon, so it is the only header that shows the
                // icon.
                dangerTitle.showIcon = true;
                permissionList.add(dangerTitle);
                permissionList.addAll(danger);
            }

            if (normal.size() != 0) {
                normalTitle = owner.new PermissionItem();
                normalTitle.viewType = -1;
                normalTitle.title = context.getString(R.string.label_normal) + "(" + normal.size() + ")";
                permissionList.add(normalTitle);
                permissionList.addAll(normal);
            }

            if (custom.size() != 0) {
                customTitle = owner.new PermissionItem();
                customTitle.viewType = -1;
                customTitle.title = context.getString(R.string.label_customize) + "(" + custom.size() + ")";
                permissionList.add(customTitle);
                permissionList.addAll(custom);
            }
        }

        // Checked after the lookups, so work done for a closed screen is discarded. The adapter
        // itself is only read inside the main-thread callback.
        if (owner.getActivity() != null && !owner.getActivity().isFinishing() && owner.getContext() != null) {
            final List<PermissionFragment.PermissionItem> items = viewList;
            TaskExecutor.getInstance().postToMain(new Runnable() {
                @Override
                public void run() {
                    owner.adapter.replaceItems(items);
                }
            });
        }
    }
}
