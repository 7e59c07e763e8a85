/*
 * Caches the five views of a promotion row: icon, state, title, money and time. Each is found once
 * by id when the holder is created, so binding fills them without searching the row again.
 */
package com.drarobex.main.adapter.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.abclvcha.main.R;

public class PromotionItemHolder extends RecyclerView.ViewHolder {
    public final ImageView iconImage;
    public final TextView stateText;
    public final TextView titleText;
    public final TextView moneyText;
    public final TextView timeText;

    public PromotionItemHolder(View itemView) {
        super(itemView);
        iconImage = itemView.findViewById(R.id.promotion_item_icon);
        stateText = itemView.findViewById(R.id.promotion_item_state);
        titleText = itemView.findViewById(R.id.promotion_item_title);
        moneyText = itemView.findViewById(R.id.promotion_item_money);
        timeText = itemView.findViewById(R.id.promotion_item_time);
    }
}
