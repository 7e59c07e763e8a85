package com.drarobex.main.adapter.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.abclvcha.main.R;

public class PromotionItemHolder extends RecyclerView.ViewHolder {
    public final ImageView a;
    public final TextView b;
    public final TextView c;
    public final TextView d;
    public final TextView e;

    public PromotionItemHolder(View itemView) {
        super(itemView);
        a = itemView.findViewById(R.id.promotion_item_icon);
        b = itemView.findViewById(R.id.promotion_item_state);
        c = itemView.findViewById(R.id.promotion_item_title);
        d = itemView.findViewById(R.id.promotion_item_money);
        e = itemView.findViewById(R.id.promotion_item_time);
    }
}
