/*
 * Shows the apps of one group out of a list of groups, where selectedIndex picks which inner
 * ArrayList of CircleApp backs the rows. Each row shows an icon, a name and a description, plus an
 * optional tips button that opens DrarobexTipsActivity. Rows flagged as apps get an action button
 * that launches the app if it is installed or opens its URL otherwise. Other rows open their link
 * on a whole-row tap. setSelectedIndex only stores the index, so the caller has to trigger a
 * refresh for the new group to be shown.
 */
package com.drarobex.main.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.abclvcha.main.R;
import com.drarobex.main.activity.DrarobexTipsActivity;
import com.drarobex.main.adapter.holder.CircleAppViewHolder;

import java.util.ArrayList;

import unnamed.VpnController;
import unnamed.AppUtils;
import unnamed.CircleApp;
import unnamed.StringLookup;
import com.bumptech.glide.Glide;

public class CircleAppListRecyclerAdapter extends RecyclerView.Adapter<CircleAppViewHolder> {

    public Context context;

    public int selectedIndex = 0;

    /**
     * Each element must be an ArrayList of CircleApp. With an empty list the clamp below yields -1
     * and groups.get throws, so at least one group is needed.
     */
    public ArrayList groups;

    public CircleAppListRecyclerAdapter(Context context, ArrayList groups, int selectedIndex) {
        this.context = context;
        this.groups = groups;
        // Only the upper bound is clamped: with 3 groups, a requested index of 5 becomes 2, while
        // a negative index is kept as given.
        if (selectedIndex > groups.size() - 1) {
            this.selectedIndex = groups.size() -1;
        } else {
            this.selectedIndex = selectedIndex;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull CircleAppViewHolder holder, final int position) {
        // Row positions index into the currently selected group, not into the outer list.
        final CircleApp item = ((ArrayList<CircleApp>) groups.get(selectedIndex)).get(position);
        Glide.with(VpnController.getApplication()).load(item.getIconUrl())
                .placeholder(R.drawable.circle_default).into(holder.iconImage);
        holder.nameText.setText(item.getName());
        holder.descText.setText(item.getDescription());

        holder.url = item.getUrl();
        holder.isApp = item.isApp();
        holder.packageName = item.getPackageName();
        // A tips type of 0 means no tips. Any other value shows the button, which passes the item
        // id and tips type to openTips.
        if (item.getTipsType() != 0) {
            // open tips
            holder.hasTips = true;
            holder.tipsType = item.getTipsType();
            holder.tipsButton.setVisibility(View.VISIBLE);
            holder.tipsButton.setOnClickListener(v -> {
                if (AppUtils.isFastClick()) {
                    return;
                }
                openTips(item.getId(), item.getTipsType());
            });
        } else {
            holder.hasTips = false;
            // Hiding the button explicitly resets rows recycled from an item that had tips.
            holder.tipsButton.setVisibility(View.GONE);
        }
        if (holder.isApp) {
            holder.actionButton.setVisibility(View.VISIBLE);
            // For app rows the row-level listener is cleared, so only the action button responds
            // to taps.
            holder.itemView.setOnClickListener(null);
            // Installation is checked on every bind, so the enter or install state is current only
            // as of the last rebind.
            if (AppUtils.isAppInstalled(holder.packageName)) {
                holder.progressView.setVisibility(View.INVISIBLE);
                holder.actionText.setText(R.string.app_enter);
                holder.actionButton.setStatus(-1);
                holder.actionButton.setOnClickListener(v -> AppUtils.launchApp(context, holder.packageName));
            } else {
                holder.itemView.setTag(holder);
                holder.actionText.setText(R.string.app_install);
                holder.actionButton.setOnClickListener(v -> {
                    if (AppUtils.isFastClick()) {
                        return;
                    }
                    // An empty URL makes the install button do nothing.
                    if (!TextUtils.isEmpty(holder.url)) {
                        AppUtils.openUrl(holder.url);
                    }
                });
            }
        } else {
            holder.actionButton.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(v -> {
                if (AppUtils.isFastClick()) {
                    return;
                }
                if (!TextUtils.isEmpty(item.getPackageName())) {
                    AppUtils.openLink((Activity) context, item.getUrl(),
                            item.getPackageName());
                } else {
                    // getUrl must be non-null here, since contains is called on it.
                    if (item.getUrl().contains(StringLookup.get("", ""))) {
                        AppUtils.openUrl(item.getUrl());
                    } else {
                        AppUtils.openUriSimple((Activity) context, item.getUrl());
                    }
                }
            });
        }
    }

    @NonNull
    @Override
    public CircleAppViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CircleAppViewHolder(LayoutInflater.from(context).inflate(R.layout.circle_app_list_item, parent, false));
    }

    /**
     * No notify call is made here.
     */
    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    @Override
    public int getItemCount() {
        // The clamp is repeated here because the group list may have shrunk since construction,
        // and because setSelectedIndex does not check its argument.
        if (selectedIndex > groups.size() - 1) {
            selectedIndex = groups.size() - 1;
        }
        return ((ArrayList<CircleApp>) groups.get(selectedIndex)).size();
    }

    /**
     * Sends the item id and status as two extras under looked-up keys.
     */
    public void openTips(int id, int status) {
        context.startActivity(
                new Intent(context, DrarobexTipsActivity.class).putExtra(StringLookup.get("", ""), id)
                        .putExtra(StringLookup.get("", ""), status));
    }
}
