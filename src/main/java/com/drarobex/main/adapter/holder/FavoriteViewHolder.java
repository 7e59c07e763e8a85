/*
 * Caches a favourite row's icon, title and delete view, found by id once when the row is created;
 * deleteIcon is typed as a plain View.
 */
package com.drarobex.main.adapter.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.abclvcha.main.R;

public class FavoriteViewHolder extends RecyclerView.ViewHolder {
    public final ImageView iconImage;
    public final TextView titleText;
    public final View deleteIcon;

    public FavoriteViewHolder(View itemView) {
        super(itemView);
        iconImage = itemView.findViewById(R.id.favorite_item_icon);
        titleText = itemView.findViewById(R.id.favorite_item_title);
        deleteIcon = itemView.findViewById(R.id.favorite_item_delete);
    }
}
