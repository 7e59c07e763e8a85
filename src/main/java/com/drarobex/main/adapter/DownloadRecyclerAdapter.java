/*
 * Lists download records from DownloadRecordStore, using the task keys copied when the adapter is
 * built; keys added later appear only in a newly built adapter. If a row's file exists and its
 * name ends with a looked-up suffix, the action button tries to parse it as an archive. When
 * parsing works it launches the matching installed package's entry activity if one resolves, or
 * opens the file otherwise; when parsing fails it shows a dialog that deletes the file on
 * confirmation. If the file is missing, the button either pauses the task or re-adds it to the
 * store.
 */
package com.drarobex.main.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.abclvcha.main.R;
import com.drarobex.main.adapter.holder.DownloadViewHolder;

import java.util.ArrayList;
import java.util.List;

import unnamed.VpnController;
import unnamed.AppUtils;
import unnamed.ConfirmDialog;
import unnamed.DownloadListener;
import unnamed.DownloadRecordStore;
import unnamed.DownloadRecord;
import unnamed.FileUtils;
import unnamed.StringLookup;

public class DownloadRecyclerAdapter extends RecyclerView.Adapter<DownloadViewHolder> {

    public Context context;

    /**
     * A copy of the store's cache key set, in that set's iteration order; the store itself is not
     * changed by this adapter's list.
     */
    public List taskKeys;

    public DownloadRecyclerAdapter(Context context) {
        this.context = context;
        taskKeys = new ArrayList<>(DownloadRecordStore.getInstance().getCache().keySet());
    }

    @Override
    public void onBindViewHolder(@NonNull DownloadViewHolder holder, int position) {
        final String taskKey = (String) taskKeys.get(position);
        final DownloadRecord taskInfo = DownloadRecordStore.getInstance().getRecord(taskKey);
        holder.nameText.setText(taskInfo.fileName);
        holder.bind(taskInfo);
        holder.taskId = taskInfo.id;
        holder.itemView.setTag(holder);

        holder.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The record is looked up again at click time, so the checks use whatever the
                // store holds at that moment rather than what was bound.
                final DownloadRecord taskInfo = DownloadRecordStore.getInstance().getRecord(taskKey);
                if (FileUtils.exists(taskInfo.filePath)) {
                    final String filePath = taskInfo.filePath;
                    // Existing files whose names do not end with the suffix fall through and the
                    // tap does nothing.
                    if (taskInfo.fileName.endsWith(StringLookup.get("", ""))) {
                        PackageInfo info = AppUtils.getArchiveInfo(VpnController.getApplication(), filePath);
                        // A null result from parsing the archive is treated as a corrupted file.
                        if (info != null) {
                            ResolveInfo resolveInfo = AppUtils.findResolveInfo(info.applicationInfo.packageName);
                            if (resolveInfo != null) {
                                Intent intent = new Intent();
                                // FLAG_ACTIVITY_NEW_TASK is required because the activity is
                                // started from the application context, not from an Activity.
                                intent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                VpnController.getApplication().startActivity(intent);
                            } else {
                                AppUtils.openFile(VpnController.getApplication(), filePath);
                            }
                        } else {
                            // The dialog is built with this adapter's context, reached through the
                            // static helper below.
                            final ConfirmDialog dialog = ConfirmDialog.create(getContext(DownloadRecyclerAdapter.this));
                            dialog.setTitle(R.string.file_corrupted);
                            dialog.setPositiveText(VpnController.getString(R.string.app_make_sure));
                            dialog.setMessage(R.string.file_corrupted_tips);
                            dialog.setOnPositiveButtonClickListener(v1 -> {
                                dialog.dismiss();
                                // Only the file is deleted; the list is not refreshed here.
                                FileUtils.delete(taskInfo.filePath);
                            });
                            dialog.show();
                        }
                    }
                } else {
                    // A record whose state is 1 is paused. Any other state re-adds the task, and
                    // when it succeeds the result is opened only if its path ends with the
                    // looked-up suffix.
                    if (taskInfo.state == 1) {
                        taskInfo.pause();
                    } else {
                        DownloadRecordStore.getInstance().add(taskKey, false, new DownloadListener() {
                            @Override
                            public void onSuccess(String path) {
                                if (path.endsWith(StringLookup.get("", ""))) {
                                    AppUtils.openFile(VpnController.getApplication(), path);
                                }
                            }

                            @Override
                            public void onFailure(String url) {

                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Lets the anonymous click listener above reach the adapter's context.
     */
    public static Context getContext(DownloadRecyclerAdapter adapter) {
        return adapter.context;
    }

    @NonNull
    @Override
    public DownloadViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new DownloadViewHolder(LayoutInflater.from(context).inflate(R.layout.download_task_item_layout, parent, false));
    }

    @Override
    public int getItemCount() {
        return taskKeys.size();
    }


}
