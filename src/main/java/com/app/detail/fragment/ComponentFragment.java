/*
 * Detail page listing one package's activities, receivers, providers, services and processes. The
 * package name comes from the key_pkg argument; each load queues a ComponentLoader, which builds a
 * flat list of header and entry rows on a worker thread and posts the counts and rows back into
 * updateCounts on the main thread. The five check boxes choose which groups list their entries,
 * and toggling any box reruns the whole load. ComponentAdapter draws three kinds of row in one
 * ListView: CountItem headers, ProcessItem names and plain ComponentInfo entries.
 */
package com.app.detail.fragment;

import android.content.pm.ComponentInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.app.detail.MainApplication;
import com.app.detail.R;
import com.app.detail.service.ApkPathHelper;
import com.app.detail.util.TaskExecutor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ComponentFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {

    /**
     * Read from the key_pkg argument in onViewCreated; the first load starts only when it is
     * non-empty.
     */
    private String packageName;

    private ListView listView;
    private ComponentAdapter adapter;

    /**
     * Their checked state is read by ComponentLoader on its worker thread, and their text is set
     * by updateCounts.
     */
    CheckBox activityCheck;
    CheckBox receiverCheck;
    CheckBox providerCheck;
    CheckBox serviceCheck;
    CheckBox processCheck;

    /**
     * Cleared and filled by ComponentLoader on a background thread and read back when building the
     * Process rows.
     */
    HashSet<String> processNames = new HashSet<>();

    /**
     * Runs on the main thread from ComponentLoader's posted task. The counts are totals regardless
     * of the boxes: with 12 activities and Activitys unticked the box still reads "Activitys: 12".
     */
    static void updateCounts(ComponentFragment fragment, List items, int aCounts, int rCounts, int pCounts, int sCounts, int prCounts) {
        fragment.activityCheck.setText("Activitys: " + aCounts);
        fragment.receiverCheck.setText("Receivers: " + rCounts);
        fragment.providerCheck.setText("Providers: " + pCounts);
        fragment.serviceCheck.setText("Services: " + sCounts);
        fragment.processCheck.setText("Process: " + prCounts);

        fragment.adapter.setItems(items);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        showComponents(packageName);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so the layout root's layout_ attributes are not applied.
        View view = inflater.inflate(R.layout.fragment_detail_component, null);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activityCheck = view.findViewById(R.id.ck_component_activity);
        receiverCheck = view.findViewById(R.id.ck_component_receiver);
        providerCheck = view.findViewById(R.id.ck_component_provider);
        serviceCheck = view.findViewById(R.id.ck_component_service);
        processCheck = view.findViewById(R.id.ck_component_process);
        // Listeners go on before the first load, so from here each toggle queues another load.
        activityCheck.setOnCheckedChangeListener(this);
        receiverCheck.setOnCheckedChangeListener(this);
        providerCheck.setOnCheckedChangeListener(this);
        serviceCheck.setOnCheckedChangeListener(this);
        processCheck.setOnCheckedChangeListener(this);

        listView = view.findViewById(R.id.list_component);
        // Created before showComponents so updateCounts always finds an adapter to fill.
        adapter = new ComponentAdapter();
        listView.setAdapter(adapter);

        if (getArguments() != null) {
            packageName = getArguments().getString("key_pkg");
        }
        // With no package, the boxes keep their layout text and the list stays empty.
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        showComponents(packageName);
    }

    private void showComponents(final String pkgName) {
        // With no context the fragment is detached, and there is no list to load.
        if (getContext() == null) {
            return;
        }
        // Each call queues a new ComponentLoader, which reads the check boxes when it runs rather
        // than now.
        TaskExecutor.getInstance().execute(new ComponentLoader(this, pkgName));
    }

    /**
     * Subclasses ComponentInfo so it fits the adapter's ComponentInfo list; only processName is
     * read.
     */
    class ProcessItem extends ComponentInfo {
        public String processName;

        public ProcessItem(String processName) {
            this.processName = processName;
        }
    }

    /**
     * Group header row holding a label and the group's total.
     */
    class CountItem extends ComponentInfo {
        public String label;
        public int count;

        public CountItem(String label, int count) {
            this.label = label;
            this.count = count;
        }
    }

    private class ComponentAdapter extends BaseAdapter {

        private List<ComponentInfo> items = new ArrayList<>();

        /**
         * Copies the rows, so the loader's list is not shared with the adapter.
         */
        public void setItems(List<ComponentInfo> items) {
            this.items.clear();
            this.items.addAll(items);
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
        public long getItemId(int i) {
            // Every row reports ID 0.
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // Each branch below sets text, padding and background, so a reused view never keeps
            // the look of another row kind.
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.activity_apk_detail_component_item, null);
            }
            TextView nameView = view.findViewById(R.id.tv_p_name);
            ComponentInfo info = items.get(position);
            if (info instanceof ComponentFragment.CountItem) {
                ComponentFragment.CountItem ci = (ComponentFragment.CountItem) info;
                nameView.setText(ci.label + " (" + ci.count + ")");
                nameView.setPadding(0, 0, 0, 0);
                // Headers have no indent and use the label background colour.
                view.setBackgroundColor(getResources().getColor(R.color.detail_label_bg));
            } else if (info instanceof ComponentFragment.ProcessItem) {
                ComponentFragment.ProcessItem pi = (ComponentFragment.ProcessItem) info;
                nameView.setText(pi.processName);
                // Process rows are indented 5dp, converted to pixels by ApkPathHelper.dpToPx.
                nameView.setPadding(ApkPathHelper.dpToPx(MainApplication.getInstance(), 5f), 0, 0, 0);
                // Transparent background so an entry reused from a header loses the header colour.
                view.setBackgroundColor(Color.parseColor("#00000000"));
            } else {
                // Plain entries show the component's name field, the class name the package
                // manager reports.
                nameView.setText(info.name);
                nameView.setPadding(ApkPathHelper.dpToPx(MainApplication.getInstance(), 5f), 0, 0, 0);
                view.setBackgroundColor(Color.parseColor("#00000000"));
            }

            return view;
        }
    }
}
