/*
 * Lists selectable VPN regions, optionally with latency readings, and an optional header row for
 * automatic selection. The region id array is read from NodeSelector once at construction: fast
 * ids in autoMode, all ids otherwise. isAutoMode decides from the adapter's flag and the user's
 * global-mode setting whether the header exists, and a shown header shifts every region row down
 * by getHeaderCount. Clicking a row stores the chosen id in NodeSelector and restarts the VPN
 * service if it is active. The click then moves the check mark by updating the new holder and the
 * old one, which it finds through selectedPosition.
 */
package com.drarobex.main.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.abclvcha.main.R;

import java.util.List;

import com.bumptech.glide.Glide;
import unnamed.NodeSelector;
import unnamed.StringLookup;
import unnamed.UserManager;
import unnamed.VpnController;

public class RegionAdapter extends RecyclerView.Adapter<RegionAdapter.RegionViewHolder> {

    public Context context;
    public LayoutInflater inflater;
    /**
     * Region ids in display order: index i appears at adapter position i + getHeaderCount().
     * getItemCount treats null as an empty list.
     */
    public Integer[] nodeIds;
    public RecyclerView recyclerView;
    public boolean showSpeed = false;
    /**
     * Adapter position of the checked row. It stays -1 until a bind or a click sets it, and the
     * click handler uses it to uncheck the previous row.
     */
    public int selectedPosition = -1;
    public boolean autoMode = false;

    public RegionAdapter(Context context, RecyclerView recyclerView, boolean showSpeed, boolean autoMode) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.recyclerView = recyclerView;
        if (autoMode) {
            nodeIds = NodeSelector.getInstance().getFastRegionIds();
        } else {
            nodeIds = NodeSelector.getInstance().getRegionIds();
        }
        this.showSpeed = showSpeed;
        this.autoMode = autoMode;
    }

    @NonNull
    @Override
    public RegionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RegionViewHolder(this.inflater.inflate(R.layout.region_item_layout, parent, false));
    }

    // Whether the automatic-selection row is shown at the top of the list
    public boolean isAutoMode() {
        // True when exactly one of the two holds: autoMode with global mode off, or non-auto with
        // global mode on. Global mode is read live, so the header can appear or vanish between
        // calls unless the list is refreshed.
        return this.autoMode && !UserManager.getInstance().isGlobalMode() || !this.autoMode && UserManager.getInstance().isGlobalMode();
    }

    public int getHeaderCount() {
        return isAutoMode() ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RegionViewHolder holder, int position) {

        int id = 0;
        // The header row shows the current region name as a hint and hides the ping result. id
        // stays 0 for this row.
        if (position == 0 && this.isAutoMode()) {
            holder.hitText.setVisibility(View.VISIBLE);
            holder.hitText.setText(String.format(VpnController.getString(R.string.change_model_activity_hit), NodeSelector.getInstance().getCurrentRegionName()));
            holder.icon.setImageResource(R.drawable.region_auto);
            if (holder.pingResult.getVisibility() == View.VISIBLE) {
                holder.pingResult.setVisibility(View.INVISIBLE);
            }
        } else {
            holder.hitText.setVisibility(View.GONE);
            // Region rows subtract the header count, so with the header shown, position 3 reads
            // nodeIds[2].
            id = this.nodeIds[position - getHeaderCount()];
            if (showSpeed) {
                if (holder.pingResult.getVisibility() != View.VISIBLE) {
                    holder.pingResult.setVisibility(View.VISIBLE);
                }
                // The checks run in order. A running speed test overrides any value, 0 shows
                // unknown, -1 shows invalid, above 200 shows the millisecond value in the
                // high-delay color, and any other value shows it in the normal color.
                long time = NodeSelector.getInstance().getLatency(id, autoMode);
                if (NodeSelector.getInstance().isUpdating()) {
                    holder.pingResult.setText(R.string.speed_testing);
                    holder.pingResult.setTextColor(VpnController.getColor(R.color.node_invalid));
                } else if (time == 0) {
                    holder.pingResult.setText(R.string.node_unknown);
                    holder.pingResult.setTextColor(VpnController.getColor(R.color.node_invalid));
                } else if (time == -1) {
                    holder.pingResult.setText(R.string.node_invalid);
                    holder.pingResult.setTextColor(VpnController.getColor(R.color.node_invalid));
                } else if (time > 200) {
                    holder.pingResult.setText(String.format(VpnController.getString(R.string.millisecond), time));
                    holder.pingResult.setTextColor(VpnController.getColor(R.color.node_high_delay));
                } else {
                    holder.pingResult.setText(String.format(VpnController.getString(R.string.millisecond), time));
                    holder.pingResult.setTextColor(VpnController.getColor(R.color.node_valid));
                }
            }
        }


        // A row is checked only while the header is shown and its id matches the selected region.
        // The header row's id is 0, so it is checked when the selected region is 0. Binding a
        // checked row also records its position in selectedPosition.
        if (id == NodeSelector.getInstance().getSelectedRegion() && this.isAutoMode()) {
            holder.selectIcon.setImageResource(R.drawable.check_box_selected);
            holder.icon.setBackgroundResource(R.drawable.node_background);
            holder.checked = true;
            this.selectedPosition = position;
        } else {
            holder.selectIcon.setImageResource(R.drawable.check_box_not_selected);
            holder.icon.setBackgroundResource(R.drawable.node_background_not_auto);
            holder.checked = false;
        }
        // The header keeps its fixed drawable, and only region rows load an icon by URL, with a
        // default placeholder.
        if (!(position == 0 && this.isAutoMode())) {
            Glide.with(holder.icon).load(NodeSelector.getInstance().getRegionIconUrl(id)).placeholder(R.drawable.region_default).into(holder.icon);
        }
        holder.title.setText(NodeSelector.getInstance().getRegionNameById(id));
        // The position is stored as a tag, so the click handler reads the position from the row's
        // last bind instead of capturing it.
        holder.root.setTag(position);
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Users whose type is not 2, or whose remaining validity is not above zero, get
                // the upgrade dialog and no change. In autoMode they may still select a row.
                if (UserManager.getInstance().getUserType() != 2 || UserManager.getInstance().getValidRemaining() <= 0) {
                    if (!RegionAdapter.this.autoMode) {
                        VpnController.showVipUpgradeDialog((Activity) RegionAdapter.this.context);
                        return;
                    }
                }

                // Tapping the row that is already checked does nothing.
                if (holder.checked) {
                    return;
                }

                int curPosition = (Integer) v.getTag();
                // The header position maps to id 0, and region positions map back through nodeIds.
                int id = curPosition >= getHeaderCount() ? nodeIds[curPosition - getHeaderCount()] : 0;
                NodeSelector.getInstance().setSelectedRegion(id);

                // Reconnect so the newly selected node takes effect
                if (VpnController.isVpnActive()) {
                    // Calling stop then start on the same service applies the new selection. If
                    // vpnService is null, nothing is restarted.
                    if (VpnController.vpnService != null) {
                        VpnController.vpnService.stop();
                        VpnController.vpnService.start();
                    }
                }

                holder.selectIcon.setImageResource(R.drawable.check_box_selected);
                holder.icon.setBackgroundResource(R.drawable.node_background);
                holder.checked = true;
                // The previous row is looked up by selectedPosition. If it has no holder because
                // it is off screen, notifyItemChanged rebinds it later, and since the selection
                // has already changed it binds unchecked.
                RegionViewHolder oldHolder = (RegionViewHolder) RegionAdapter.this.recyclerView.findViewHolderForLayoutPosition(selectedPosition);

                if (oldHolder != null) {

                    oldHolder.selectIcon.setImageResource(R.drawable.check_box_not_selected);
                    oldHolder.icon.setBackgroundResource(R.drawable.node_background_not_auto);
                    oldHolder.checked = false;
                } else {
                    notifyItemChanged(selectedPosition);
                }

                selectedPosition = curPosition;
            }
        });
    }


    @Override
    public void onBindViewHolder(@NonNull RegionViewHolder holder, int position, @NonNull List<Object> payloads) {
        // A partial bind reads only the first payload as a Bundle and toggles selectIcon's
        // selected state if the decoded key is present. Without a payload, a full bind runs.
        if (payloads.isEmpty()) {
            this.onBindViewHolder(holder, position);
        } else {
            Bundle bundle = (Bundle) payloads.get(0);
            if (bundle.containsKey(StringLookup.decode("", ""))) {
                boolean checked = bundle.getBoolean(StringLookup.decode("", ""));
                holder.selectIcon.setSelected(checked);
            }
        }
    }

    @Override
    public int getItemCount() {
        // The header adds one row. A null nodeIds gives 0 rows, or only the header row in auto
        // mode.
        if (!isAutoMode()) {
            return this.nodeIds == null ? 0 : this.nodeIds.length;
        } else {
            return this.nodeIds == null ? 1 : this.nodeIds.length + 1;
        }
    }

    /**
     * checked records whether this row currently shows as selected; binding sets it and the click
     * handler reads it.
     */
    public static class RegionViewHolder extends RecyclerView.ViewHolder {
        public View root;
        public ImageView selectIcon;
        public ImageView icon;
        public TextView title;
        public TextView hitText;
        public TextView pingResult;
        public ImageView divider;
        public boolean checked;

        public RegionViewHolder(@NonNull View itemView) {
            super(itemView);
            this.root = itemView;
            this.selectIcon = itemView.findViewById(R.id.change_model_item_select);
            this.icon = itemView.findViewById(R.id.change_model_item_img);
            this.title = itemView.findViewById(R.id.change_model_item_title);
            this.hitText = itemView.findViewById(R.id.change_model_item_hit);
            this.pingResult = itemView.findViewById(R.id.change_model_ping_result);
            this.divider = itemView.findViewById(R.id.change_model_item_div);
        }
    }
}
