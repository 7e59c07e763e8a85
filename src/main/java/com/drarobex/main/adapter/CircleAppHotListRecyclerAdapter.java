/*
 * Binds a ranked list of CircleApp entries, each showing a rank marker, an icon, a name and a
 * description. The first three positions show drawable badges instead of a number. A tap opens the
 * entry in one of three ways: through AppUtils.openLink when it has a package name, through
 * AppUtils.openUrl when its URL contains a looked-up string, or otherwise in DrarobexWebActivity
 * with the URL passed as an extra.
 */
package com.drarobex.main.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.abclvcha.main.R;
import com.drarobex.main.DrarobexWebActivity;
import com.drarobex.main.adapter.holder.CircleAppHotViewHolder;

import java.util.ArrayList;

import unnamed.VpnController;
import unnamed.AppUtils;
import unnamed.CircleApp;
import unnamed.StringLookup;
import com.bumptech.glide.Glide;

public class CircleAppHotListRecyclerAdapter extends RecyclerView.Adapter<CircleAppHotViewHolder> {

    public Context context;

    /**
     * Each element is cast to CircleApp when bound.
     */
    public ArrayList items;

    public CircleAppHotListRecyclerAdapter(Context context, ArrayList items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public void onBindViewHolder(@NonNull CircleAppHotViewHolder holder, final int position) {
        final CircleApp item = (CircleApp) items.get(position);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.rankText.getLayoutParams();
        // Rows 0 to 2 get a badge drawable, no text and an 8dp left margin. From row 3 on, the
        // text is the 1-based rank with a 13dp margin, so position 3 shows "4". Both branches set
        // the background, text and margin because a recycled view keeps its previous values.
        if(position < 3) {
            switch (position) {
                case 0:
                    holder.rankText.setBackgroundResource(R.drawable.circle_first);
                    break;
                case 1:
                    holder.rankText.setBackgroundResource(R.drawable.circle_second);
                    break;
                case 2:
                    holder.rankText.setBackgroundResource(R.drawable.circle_third);
                    break;
                default:
                    break;
            }
            layoutParams.leftMargin = AppUtils.dpToPx(8);
            holder.rankText.setLayoutParams(layoutParams);
            holder.rankText.setText(null);
        } else {
            holder.rankText.setBackground(null);
            holder.rankText.setText(String.valueOf(position + 1));
            layoutParams.leftMargin = AppUtils.dpToPx(13);
            holder.rankText.setLayoutParams(layoutParams);
        }
        // The request is bound to the application rather than to an activity; the placeholder
        // shows until the icon loads.
        Glide.with(VpnController.getApplication()).load(item.getIconUrl())
                .placeholder(R.drawable.circle_default).into(holder.iconImage);
        holder.nameText.setText(item.getName());
        holder.descText.setText(item.getDescription());
        holder.itemView.setOnClickListener(v -> {
            // Rapid repeat taps are dropped.
            if (AppUtils.isFastClick()) {
                return;
            }
            if (!TextUtils.isEmpty(item.getPackageName())) {
                // The context is cast to Activity, so this adapter must be built with an Activity
                // context.
                AppUtils.openLink((Activity) context, item.getUrl(),
                        item.getPackageName());
            } else {
                // getUrl must be non-null here, since contains is called on it.
                if (item.getUrl().contains(StringLookup.get("", ""))) {
                    AppUtils.openUrl(item.getUrl());
                } else {
                    Intent intent = new Intent(context, DrarobexWebActivity.class);
                    intent.putExtra(StringLookup.get("", ""), item.getUrl());
                    context.startActivity(intent);
                }
            }
        });
    }

    @NonNull
    @Override
    public CircleAppHotViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CircleAppHotViewHolder(LayoutInflater.from(context).inflate(R.layout.circle_app_hot_list_item, parent, false));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
