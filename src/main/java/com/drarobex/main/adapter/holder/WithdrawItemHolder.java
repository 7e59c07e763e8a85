/*
 * Caches the four text views of a withdrawal row: title, state, money and time. Each is looked up
 * once by id when the holder is created.
 */
package com.drarobex.main.adapter.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.abclvcha.main.R;

public class WithdrawItemHolder extends RecyclerView.ViewHolder {
    public final TextView titleText;
    public final TextView stateText;
    public final TextView moneyText;
    public final TextView timeText;

    public WithdrawItemHolder(View itemView) {
        super(itemView);
        titleText = itemView.findViewById(R.id.withdraw_item_title);
        stateText = itemView.findViewById(R.id.withdraw_item_state);
        moneyText = itemView.findViewById(R.id.withdraw_item_money);
        timeText = itemView.findViewById(R.id.withdraw_item_time);
    }
}
