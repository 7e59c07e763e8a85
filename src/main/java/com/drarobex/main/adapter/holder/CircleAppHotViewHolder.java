/*
 * Caches the four views of a hot-ranking row: rank, icon, name and description. They are looked up
 * once by id when the row is created, so binding need not search the tree again.
 */
package com.drarobex.main.adapter.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.abclvcha.main.R;

public class CircleAppHotViewHolder extends RecyclerView.ViewHolder {
    public final TextView rankText;
    public final ImageView iconImage;
    public final TextView nameText;
    public final TextView descText;

    public CircleAppHotViewHolder(View itemView) {
        super(itemView);
        rankText = itemView.findViewById(R.id.circle_app_hot_rank);
        iconImage = itemView.findViewById(R.id.circle_app_hot_icon);
        nameText = itemView.findViewById(R.id.circle_app_hot_name);
        descText = itemView.findViewById(R.id.circle_app_hot_desc);
    }
}
