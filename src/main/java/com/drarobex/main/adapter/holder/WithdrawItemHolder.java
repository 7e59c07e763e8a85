package com.drarobex.main.adapter.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.abclvcha.main.R;

public class WithdrawItemHolder extends RecyclerView.ViewHolder {
    public final TextView a;
    public final TextView b;
    public final TextView c;
    public final TextView d;

    public WithdrawItemHolder(View itemView) {
        super(itemView);
        a = itemView.findViewById(R.id.withdraw_item_title);
        b = itemView.findViewById(R.id.withdraw_item_state);
        c = itemView.findViewById(R.id.withdraw_item_money);
        d = itemView.findViewById(R.id.withdraw_item_time);
    }
}
