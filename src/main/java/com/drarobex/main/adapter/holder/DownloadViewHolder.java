package com.drarobex.main.adapter.holder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.abclvcha.main.R;
import com.drarobex.main.View.UIDownloadView;

import unnamed.DownloadRecord;

/** A row of the download manager: the file's name, and a button that shows the progress and pauses or resumes. */
public class DownloadViewHolder extends RecyclerView.ViewHolder {
    public final TextView nameText;
    public final UIDownloadView actionButton;
    public String taskId;

    public DownloadViewHolder(View itemView) {
        super(itemView);
        nameText = itemView.findViewById(R.id.download_item_name);
        actionButton = itemView.findViewById(R.id.download_item_action);
    }

    public void bind(DownloadRecord record) {
        update(record);
    }

    public void update(DownloadRecord record) {
        actionButton.setProgress(record.progress);
        actionButton.setStatus(record.state);
    }
}
