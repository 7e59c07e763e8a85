/*
 * Caches the footer text view of the promotion list, found once by its id when the holder is made.
 */
package com.drarobex.main.adapter.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.abclvcha.main.R;

public class PromotionItemFooterHolder extends RecyclerView.ViewHolder {
    public final TextView footerText;

    public PromotionItemFooterHolder(View itemView) {
        super(itemView);
        footerText = itemView.findViewById(R.id.promotion_item_footer);
    }
}
