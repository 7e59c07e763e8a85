/*
 * Click handler that removes the results panel from the given SearchView through
 * SearchView.hideResults whenever its view is clicked.
 */
package com.drarobex.main.View;

import android.view.View;

public class DismissClickListener implements View.OnClickListener {
        public final SearchView searchView;

        public DismissClickListener(SearchView searchView) {
            this.searchView = searchView;
        }

        @Override
        public void onClick(View view) {
            SearchView.hideResults(searchView);
        }
    }
