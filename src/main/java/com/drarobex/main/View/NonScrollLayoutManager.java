/*
 * Linear layout manager whose canScrollVertically always returns false, so the search results
 * RecyclerView it is installed on never scrolls vertically by itself.
 */
package com.drarobex.main.View;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

public class NonScrollLayoutManager extends LinearLayoutManager {

        public final SearchView searchView;

        public NonScrollLayoutManager(SearchView searchView, Context context) {
            super(context);
            this.searchView = searchView;
        }

        @Override
        public boolean canScrollVertically() {
            return false;
        }
    }
