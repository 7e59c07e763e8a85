/*
 * Caches the views of one app row in the category list. The row also carries state as plain public
 * fields with no logic here: whether it is an app, tip flags and type, package name and url. These
 * fields travel with the holder when the row is recycled, so each bind must set them again.
 */
package com.drarobex.main.adapter.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.abclvcha.main.R;
import com.drarobex.main.View.UIDownloadView;

public class CircleAppViewHolder extends RecyclerView.ViewHolder {
    public final ImageView iconImage;
    public final TextView nameText;
    public final TextView descText;
    public final TextView tipsButton;
    /**
     * The download button is a UIDownloadView, found under the id circle_app_download.
     */
    public final UIDownloadView actionButton;
    public final View progressView;
    public final TextView actionText;
    public boolean isApp;
    public boolean hasTips;
    public int tipsType;
    public String packageName;
    public String url;

    public CircleAppViewHolder(View itemView) {
        super(itemView);
        iconImage = itemView.findViewById(R.id.circle_app_icon);
        nameText = itemView.findViewById(R.id.circle_app_name);
        descText = itemView.findViewById(R.id.circle_app_desc);
        tipsButton = itemView.findViewById(R.id.circle_app_tips);
        actionButton = itemView.findViewById(R.id.circle_app_download);
        // progressView is whatever view has the id circle_app_action, looked up like the rest and
        // never null-checked.
        progressView = itemView.findViewById(R.id.circle_app_action);
        actionText = itemView.findViewById(R.id.circle_app_action_text);
    }
}
