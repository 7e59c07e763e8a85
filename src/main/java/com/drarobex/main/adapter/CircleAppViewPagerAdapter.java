/*
 * Pages through a fixed list of pre-built views, and the page object returned for each position is
 * the view itself, so isViewFromObject compares by identity.
 */
package com.drarobex.main.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

public class CircleAppViewPagerAdapter extends PagerAdapter {

    public ArrayList views;

    public CircleAppViewPagerAdapter(ArrayList list) {
        views = list;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup viewGroup, int position, @NonNull Object object) {
        viewGroup.removeView((View) views.get(position));
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup viewGroup, int position) {
        View view = (View) views.get(position);
        // A view can have only one parent, and addView throws otherwise, so the view is detached
        // from any earlier container first.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        viewGroup.addView(view);
        return view;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        return views.size();
    }
}
