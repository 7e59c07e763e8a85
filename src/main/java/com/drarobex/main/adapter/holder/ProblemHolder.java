/*
 * Caches the title text of a problem row, found once by its id so binding reuses it.
 */
package com.drarobex.main.adapter.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.abclvcha.main.R;

public class ProblemHolder extends RecyclerView.ViewHolder {
    public final TextView titleText;

    public ProblemHolder(View itemView) {
        super(itemView);
        titleText = itemView.findViewById(R.id.problem_item_title);
    }
}
