/*
 * Caches the single text view of a search result row, found once by its id when the holder is
 * made.
 */
package com.drarobex.main.adapter.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.abclvcha.main.R;

public class SearchItemHolder extends RecyclerView.ViewHolder {
    public final TextView itemText;

    public SearchItemHolder(View itemView) {
        super(itemView);
        itemText = itemView.findViewById(R.id.search_item_text);
    }
}
