/*
 * Holds a category row's name view, plus the category index and selection flag for that row. The
 * activity reads index back from the row's tag when the row is clicked.
 */
package com.drarobex.main.adapter.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.abclvcha.main.R;

public class AppClassHolder extends RecyclerView.ViewHolder {
    public final TextView nameText;
    /** The category this row stands for. */
    public int index;
    public boolean selected;

    public AppClassHolder(View itemView) {
        super(itemView);
        nameText = itemView.findViewById(R.id.circle_app_class_name);
    }
}
