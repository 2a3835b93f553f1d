/*
 * Supplies the main screen's two pages, user apps at position 0 and system apps at 1, and lets the
 * activity reload both. The fragment list is filled once in the constructor and updated by
 * instantiateItem, so refreshFragments reaches the fragments that are attached rather than unused
 * new instances.
 */
package com.app.detail.activity;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.app.detail.fragment.SystemAppFragment;
import com.app.detail.fragment.UserAppFragment;

import java.util.ArrayList;
import java.util.List;

public class MainPagerAdapter extends FragmentPagerAdapter {

    /**
     * Always holds two entries, user page first and system page second, so getCount returns 2.
     */
    private List<Fragment> fragments = new ArrayList<>();

    public MainPagerAdapter(FragmentManager fm) {
        super(fm);

        fragments.add(new UserAppFragment());
        fragments.add(new SystemAppFragment());
    }

    public void refreshFragments() {
        // The instanceof checks guard the casts; a fragment of another type at either position is
        // skipped.
        if (fragments != null) {
            Fragment fragment = fragments.get(0);
            if (fragment instanceof UserAppFragment) {
                ((UserAppFragment) fragment).loadApps();
            }
            fragment = fragments.get(1);
            if (fragment instanceof SystemAppFragment) {
                ((SystemAppFragment) fragment).loadApps();
            }
        }
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        // Gives the fragment built in the constructor; after a recreation the manager may not call
        // this for pages it restores.
        return fragments.get(position);
    }

    /**
     * After a recreation the manager hands back the restored page instead of calling getItem, so
     * the list keeps the page that is shown and refreshFragments reloads it.
     */
    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments.set(position, fragment);
        return fragment;
    }
}
