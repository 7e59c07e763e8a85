/*
 * Shows the download tasks held by DownloadRecordStore and keeps their rows current from progress
 * messages. The list and its adapter are set up only when the store's cache has entries; otherwise
 * the no-task view stays visible. Message 1002 carries a DownloadRecord, whose id is matched
 * against each displayed row's holder.
 */
package com.drarobex.main.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.abclvcha.main.R;
import com.drarobex.main.BaseActivity;
import com.drarobex.main.adapter.DownloadRecyclerAdapter;
import com.drarobex.main.adapter.holder.DownloadViewHolder;

import unnamed.DownloadRecord;
import unnamed.DownloadRecordStore;

/**
 * 下载列表页面
 */
public class DrarobexDownloadManagerActivity extends BaseActivity {

    public RecyclerView downloadList;

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what){
            // download progress update
            case 1002:
                DownloadRecord data = (DownloadRecord) msg.obj;
                // Only rows currently attached to the RecyclerView are scanned. Rows without a
                // DownloadViewHolder tag, or whose taskId differs from the record's id, are
                // skipped.
                int childCount = downloadList.getChildCount();
                for(int i=0;i<childCount;i++){
                    View childView = downloadList.getChildAt(i);
                    DownloadViewHolder holder = (DownloadViewHolder) childView.getTag();
                    if(holder != null && holder.taskId.equals(data.id)) {
                        holder.update(data);
                    }
                }
                break;
        }
        // Every message, handled here or not, is passed on to BaseActivity.
        return super.handleMessage(msg);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_download_manager);
        if(!DownloadRecordStore.getInstance().getCache().isEmpty()) {
            this.findViewById(R.id.download_no_task).setVisibility(View.GONE);
            this.downloadList = this.findViewById(R.id.download_list);
            this.downloadList.setLayoutManager(new LinearLayoutManager(this));
            this.downloadList.setAdapter(new DownloadRecyclerAdapter(this));
        }
    }
}
