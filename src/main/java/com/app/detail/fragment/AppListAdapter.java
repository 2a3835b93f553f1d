/*
 * RecyclerView adapter for the app list pages that draws one AppData per row: icon, name, package,
 * primary ABI, last update date, an optional user or system label and an extract-native marker. It
 * keeps its own copy of the list, filled by the constructor or replaceItems, so later changes to
 * the caller's list show only after replaceItems is called again. A row click goes to the optional
 * OnItemClickListener with the row's position and item. showSystemTag is read at bind time, so it
 * must be set before rows bind to take effect.
 */
package com.app.detail.fragment;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.app.detail.MainApplication;
import com.app.detail.R;
import com.app.detail.bean.AppData;
import com.app.detail.util.ShareUtils;

import java.util.ArrayList;
import java.util.List;

public class AppListAdapter extends RecyclerView.Adapter {

    /**
     * When false, bind never sets the user or system label, so that view keeps the text its layout
     * gives it.
     */
    public boolean showSystemTag = false;
    private List<AppData> items = new ArrayList<>();
    private AppListAdapter.OnItemClickListener clickListener;

    public AppListAdapter(List<AppData> items) {
        // A null list leaves the adapter empty rather than failing.
        if (items == null) {
            return;
        }
        this.items.clear();
        this.items.addAll(items);
    }

    /**
     * datas must not be null, since ArrayList.addAll throws on null; every row is rebound
     * afterwards.
     */
    public void replaceItems(List<AppData> datas) {
        this.items.clear();
        this.items.addAll(datas);
        notifyDataSetChanged();
    }

    public void setClickListener(AppListAdapter.OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        AppViewHolder h = (AppViewHolder) holder;
        h.bind(items.get(position));
        // The click reads items at click time with the bind-time position; replaceItems rebinds
        // every row, so positions match the current list.
        h.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onItemClick(position, items.get(position));
                }
            }
        });
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // Inflated without a parent, so the item root's layout_ attributes are not applied.
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.fragment_app_list_item, null);
        return new AppViewHolder(view);
    }

    /**
     * Receives the clicked row's position and its AppData.
     */
    public interface OnItemClickListener {
        public void onItemClick(int pos, AppData data);
    }

    /**
     * Looks up the row's views once per holder so bind only sets values.
     */
    private class AppViewHolder extends RecyclerView.ViewHolder {

        private ImageView iconView;
        private TextView nameView;
        private TextView pkgView;
        private TextView abiView;
        private TextView lastUpdateView;
        private TextView userSystemView;
        private TextView extractNativeView;

        public AppViewHolder(@NonNull View itemView) {
            super(itemView);

            iconView = itemView.findViewById(R.id.img_app_icon);
            nameView = itemView.findViewById(R.id.tv_app_name);
            pkgView = itemView.findViewById(R.id.tv_app_pkg);
            abiView = itemView.findViewById(R.id.tv_app_abi);
            lastUpdateView = itemView.findViewById(R.id.tv_app_lastupdate);
            userSystemView = itemView.findViewById(R.id.tv_user_system);
            extractNativeView = itemView.findViewById(R.id.tv_extractnative);
        }

        public void bind(AppData data) {
            // The icon is loaded on the main thread at every bind through AppData.loadIcon.
            iconView.setImageDrawable(data.loadIcon(MainApplication.getInstance()));
            nameView.setText(data.appName);
            pkgView.setText(data.packageName);

            // The ABI field shows primaryAbi, and an empty value shows the no_abi text instead of a
            // blank.
            if (TextUtils.isEmpty(data.primaryAbi)) {
                abiView.setText(R.string.no_abi);
            } else {
                abiView.setText(data.primaryAbi);
            }

            // lastUpdateTime is shown as formatted by ShareUtils.formatDate.
            lastUpdateView.setText(ShareUtils.formatDate(data.lastUpdateTime));

            if (showSystemTag) {
                // A non-zero isSystemApp gives label_system and 0 gives label_user, matching how
                // AppListPresenter splits the lists.
                userSystemView.setText(data.isSystemApp != 0 ? R.string.label_system : R.string.label_user);
            }

            Resources res = MainApplication.getInstance().getResources();
            // An extractNative of exactly 1 gives white ext_native text. Any other value gives yellow
            // unext_native text.
            if (data.extractNative == 1) {
                extractNativeView.setText(R.string.ext_native);
                extractNativeView.setTextColor(res.getColor(R.color.white));
            } else {
                extractNativeView.setText(R.string.unext_native);
                extractNativeView.setTextColor(res.getColor(R.color.yellow));
            }
        }
    }
}
