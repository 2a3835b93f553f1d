/*
 * A RecyclerView adapter that shows installed apps as rows with an icon, a name and a package.
 * Tapping a row opens the detail pager for that app. Tapping the start icon launches the app.
 * `setApps` replaces the whole list and redraws it. Both tap handlers do nothing until
 * `setListener` has set a listener, and that listener must be a `FloatSearchActivity` because both
 * handlers cast it to that type.
 */
package com.app.detail.fragment;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.app.detail.MainApplication;
import com.app.detail.R;
import com.app.detail.activity.ApkDetailPagerActivity;
import com.app.detail.activity.FloatSearchActivity;
import com.app.detail.bean.AppData;
import com.app.detail.util.ShareUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class AppListAdapter2 extends RecyclerView.Adapter {

    private AppClickListener listener;

    // The list argument is not used; items are supplied through setApps
    public AppListAdapter2(List<AppData> list) {
    }

    /**
     * Copies the entries into the adapter's own list, so later changes to the caller's list do not
     * reach the adapter. The full refresh then rebinds every visible row.
     */
    public void setApps(List<AppData> apps) {
        this.apps.clear();
        this.apps.addAll(apps);
        notifyDataSetChanged();
    }

    /**
     * An empty marker type. Only whether a listener is set matters, and the row tap handler uses
     * it as the activity that launches the detail screen.
     */
    public interface AppClickListener {
    }

    public void setListener(AppClickListener listener) {
        this.listener = listener;
    }

    private List<AppData> apps = new ArrayList<>();

    @Override
    public int getItemCount() {
        return apps.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        AppViewHolder appViewHolder = (AppViewHolder) holder;
        appViewHolder.bind(apps.get(position));

        // A new click handler is set on each bind, so a recycled row view opens the app it
        // currently shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // This cast throws ClassCastException for any listener that is not a
                    // FloatSearchActivity.
                    FloatSearchActivity activity = (FloatSearchActivity) listener;
                    ApkDetailPagerActivity.launch(activity, apps.get(position));
                }
            }
        });
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.float_app_list_item, null);

        return new AppViewHolder(itemView);
    }


    /**
     * Holds the row's four views, found once per inflated row, so a rebind only sets text, an icon
     * and a click handler.
     */
    private class AppViewHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;
        private TextView nameView;
        private TextView pkgView;
        private ImageView startButton;

        public AppViewHolder(@NonNull View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.img_app_icon);
            nameView = itemView.findViewById(R.id.tv_app_name);
            pkgView = itemView.findViewById(R.id.tv_app_pkg);
            startButton = itemView.findViewById(R.id.img_start);
        }

        public void bind(final AppData app) {
            // Loads the icon through the application context, so binding does not depend on the
            // activity that hosts the list.
            iconView.setImageDrawable(app.loadIcon(MainApplication.getInstance()));
            nameView.setText(app.appName);
            pkgView.setText(app.packageName);
            startButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        Objects.requireNonNull((FloatSearchActivity) listener);

                        Context context = MainApplication.getInstance();
                        // Returns null for packages with no launcher activity; in that case the
                        // tap does nothing.
                        Intent intent = context.getPackageManager().getLaunchIntentForPackage(app.packageName);

                        if (intent != null) {
                            // NEW_TASK is required because the activity is started from the
                            // application context, not from an activity. CLEAR_TOP and
                            // RESET_TASK_IF_NEEDED bring up the target's task from its launcher
                            // entry instead of stacking a new copy.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                            try {
                                context.startActivity(intent);
                            } catch (Exception e) {
                                // Any failure to start the app, for example a launcher activity
                                // that is missing or not exported, shows a short toast instead of
                                // crashing the list.
                                ShareUtils.showToast("error");
                            }
                        }
                    }
                }
            });
        }
    }
}
