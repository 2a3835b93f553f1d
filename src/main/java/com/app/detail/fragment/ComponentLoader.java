/*
 * Background job for ComponentFragment that reads one package's activities, receivers, providers
 * and services from the package manager and turns them into the rows the fragment lists. Each type
 * gets a CountItem header with its full count, followed by its entries only when that type's box
 * is ticked. Process names of the listed entries collect in the fragment's processNames set, which
 * then gives a Process header and, when ticked, one ProcessItem per name. Rows and counts are
 * posted to ComponentFragment.updateCounts on the main thread unless the fragment has lost its
 * activity or context.
 */
package com.app.detail.fragment;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;

import com.app.detail.MainApplication;
import com.app.detail.util.TaskExecutor;

import java.util.ArrayList;
import java.util.List;

class ComponentLoader implements Runnable {

    final ComponentFragment fragment;
    final String packageName;

    ComponentLoader(ComponentFragment fragment, String packageName) {
        this.fragment = fragment;
        this.packageName = packageName;
    }

    @Override
    public void run() {
        // A raw list because it mixes CountItem, ProcessItem and plain ComponentInfo rows.
        final List items = new ArrayList();
        // The application's package manager, so a fragment detached before this runs does not fail.
        PackageManager pm = MainApplication.getInstance().getPackageManager();
        // Each load collects the processes of the types ticked now.
        fragment.processNames.clear();
        try {
            // Throws NameNotFoundException when the package is not installed; the catch below then
            // posts nothing.
            PackageInfo packageInfo = pm.getPackageInfo(packageName,
                    PackageManager.GET_ACTIVITIES |
                            PackageManager.GET_RECEIVERS |
                            PackageManager.GET_SERVICES |
                            PackageManager.GET_PROVIDERS);

            ActivityInfo[] ais = packageInfo.activities;
            // A null array means the package declares none of that type, counted as 0.
            int aCounts = ais == null ? 0 : ais.length;
            items.add(fragment.new CountItem("Activitys", aCounts));
            // Process names come only from ticked types: with only Services ticked and one service
            // in the main process, Process shows 1 however many activities run elsewhere.
            if (ais != null && fragment.activityCheck.isChecked()) {
                for (ActivityInfo ai : ais) {
                    fragment.processNames.add(ai.processName);
                    items.add(ai);
                }
            }

            ActivityInfo[] ris = packageInfo.receivers;
            int rCounts = ris == null ? 0 : ris.length;
            items.add(fragment.new CountItem("Receivers", rCounts));
            if (ris != null && fragment.receiverCheck.isChecked()) {
                for (ActivityInfo ai : ris) {
                    fragment.processNames.add(ai.processName);
                    items.add(ai);
                }
            }

            ProviderInfo[] pis = packageInfo.providers;
            int pCounts = pis == null ? 0 : pis.length;
            items.add(fragment.new CountItem("Providers", pCounts));
            if (pis != null && fragment.providerCheck.isChecked()) {
                for (ProviderInfo pi : pis) {
                    fragment.processNames.add(pi.processName);
                    items.add(pi);
                }
            }

            ServiceInfo[] sis = packageInfo.services;
            int sCounts = sis == null ? 0 : sis.length;
            items.add(fragment.new CountItem("Services", sCounts));
            if (sis != null && fragment.serviceCheck.isChecked()) {
                for (ServiceInfo si : sis) {
                    fragment.processNames.add(si.processName);
                    items.add(si);
                }
            }

            // Equal to the number of distinct process names collected, since an empty set already
            // has size 0.
            int prCounts = fragment.processNames.isEmpty() ? 0 : fragment.processNames.size();
            items.add(fragment.new CountItem("Process", prCounts));
            if (!fragment.processNames.isEmpty() && fragment.processCheck.isChecked()) {
                // HashSet iteration order, so process rows are not sorted.
                for (String pn : fragment.processNames) {
                    items.add(fragment.new ProcessItem(pn));
                }
            }

            // Nothing is posted once the activity is gone or finishing.
            if (fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
                return;
            }
            if (fragment.getContext() == null) {
                return;
            }
            TaskExecutor.getInstance().postToMain(new Runnable() {
                @Override
                public void run() {
                    // updateCounts sets view text and adapter rows, so it must run on the main
                    // thread.
                    ComponentFragment.updateCounts(fragment, items, aCounts, rCounts, pCounts,
                            sCounts, prCounts);
                }
            });
        } catch (Exception e) {
            // A failure is only printed; the list keeps the rows from the last successful load.
            e.printStackTrace();
        }
    }
}
