/*
 * Shows the permissions a package requests as a list grouped by section, with a switch that
 * reflects whether each one is granted. `onViewCreated` creates the adapter and reads "key_pkg".
 * Each `onResume` then fetches the PackageInfo with its permissions and hands it to
 * `PermissionLoader` on a background thread. `PermissionLoader` builds header and permission items
 * and calls `adapter.replaceItems` on the main thread. Because the load repeats on every resume,
 * grant changes made while the screen was away show up when it returns.
 */
package com.app.detail.fragment;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.app.detail.MainApplication;
import com.app.detail.R;
import com.app.detail.service.ApkPathHelper;
import com.app.detail.util.TaskExecutor;

import java.util.ArrayList;
import java.util.List;

public class PermissionFragment extends Fragment {
    private String pkgName;
    private ListView permissionList;
    /**
     * Package-private so PermissionLoader can reach it from the main-thread callback. It stays
     * null until `onViewCreated` has run.
     */
    PermissionAdapter adapter;

    /**
     * One list row. A viewType of -1 marks a section header, and the default 0 marks a permission
     * row. On a header, showIcon shows the header icon. On a permission row, it marks a dangerous
     * permission, and the prefix is then stripped from the displayed name.
     */
    class PermissionItem {
        public String title;
        public boolean granted;
        public boolean showIcon;
        public int viewType;
    }

    class PermissionAdapter extends BaseAdapter {
        private List<PermissionItem> items = new ArrayList<>();

        /**
         * Must be called on the main thread, because it notifies the ListView. The entries are
         * copied, so the caller's list is no longer shared.
         */
        public void replaceItems(List<PermissionItem> list) {
            this.items.clear();
            this.items.addAll(list);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(PermissionFragment.this.getContext()).inflate(R.layout.activity_apk_detail_permission_item, null);
            }

            Switch grantSwitch = convertView.findViewById(R.id.sw_p_grant);
            TextView nameView = convertView.findViewById(R.id.tv_p_name);
            ImageView imgIcon = convertView.findViewById(R.id.img_ptitle_icon);

            PermissionItem item = items.get(position);
            // Header rows hide the switch, drop the padding and use the label background. They
            // return early, so none of the row setup below applies to them.
            if (item.viewType == -1) {
                grantSwitch.setVisibility(View.GONE);
                nameView.setText(item.title);
                nameView.setPadding(0, 0, 0, 0);
                convertView.setBackgroundColor(getResources().getColor(R.color.detail_label_bg));

                if (item.showIcon) {
                    imgIcon.setVisibility(View.VISIBLE);
                } else {
                    imgIcon.setVisibility(View.GONE);
                }
                return convertView;
            }

            // A recycled view may have been a header, so a permission row must reset the icon,
            // padding, background and switch visibility every time.
            imgIcon.setVisibility(View.GONE);
            int padding = ApkPathHelper.dpToPx(MainApplication.getInstance(), 5.0F);
            nameView.setPadding(padding, 0, 0, 0);
            convertView.setBackgroundColor(Color.parseColor("#00000000"));

            // Only reflects item.granted. No change listener is set here, so toggling the switch
            // does not alter any permission.
            grantSwitch.setChecked(item.granted);
            grantSwitch.setVisibility(View.VISIBLE);

            // Strips the framework prefix for platform and dangerous permissions. For example,
            // "android.permission.CAMERA" becomes "CAMERA". Custom permission names are shown
            // unchanged.
            if (!item.title.startsWith("android.permission.") && !item.showIcon) {
                nameView.setText(item.title);
            } else {
                nameView.setText(item.title.replaceFirst("android.permission.", ""));
            }
            return convertView;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_detail_permission, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // pkgName is set in `onViewCreated`, which runs before `onResume`. An empty name or a
        // detached fragment loads nothing.
        if (TextUtils.isEmpty(pkgName) || getContext() == null) {
            return;
        }

        PackageManager pm = getContext().getPackageManager();
        try {
            // GET_PERMISSIONS makes the PackageManager fill requestedPermissions, the only field
            // PermissionLoader needs besides packageName.
            PackageInfo info = pm.getPackageInfo(pkgName, PackageManager.GET_PERMISSIONS);
            TaskExecutor.getInstance().execute(new PermissionLoader(this, info));
        } catch (PackageManager.NameNotFoundException e) {
            // A package that has gone is only logged, and the list keeps whatever it last showed.
            e.printStackTrace();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.permissionList = view.findViewById(R.id.list_permission);
        adapter = new PermissionAdapter();
        permissionList.setAdapter(adapter);

        if (getArguments() != null) {
            pkgName = getArguments().getString("key_pkg");
        }
    }
}
