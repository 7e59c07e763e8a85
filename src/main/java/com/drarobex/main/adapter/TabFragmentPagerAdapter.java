/*
 * Serves a fixed list of fragments to a ViewPager by position; with
 * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page's fragment is resumed and the others
 * stop at started.
 */
package com.drarobex.main.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

/** The main screen's tabs: one fragment per page. */
public class TabFragmentPagerAdapter extends FragmentPagerAdapter {
    private final ArrayList<Fragment> fragments;

    /**
     * The list is kept by reference, so its size and order set the pages; each element must be a
     * Fragment or getItem throws ClassCastException.
     */
    public TabFragmentPagerAdapter(FragmentManager fm, ArrayList fragments) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
