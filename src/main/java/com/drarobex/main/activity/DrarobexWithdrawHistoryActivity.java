/*
 * Pages through withdrawal history from the server into a RecyclerView. requestHistory posts a
 * form request and hands the reply to LoadCallback. LoadCallback, on failure or through
 * ResponseCallback, updates the shared fields nextCursor, hasMore, loading, loadFailed and
 * withdrawList, then calls showRecords on the main thread. showRecords shows an empty or error
 * label, builds a new WithdrawListAdapter, or updates the existing one, and then installs a scroll
 * listener that asks for the next page near the bottom. A refresh request sends no cursor and
 * shows a loading dialog, while paging requests send nextCursor.
 */
package com.drarobex.main.activity;

import android.os.Bundle;
import android.util.ArrayMap;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.abclvcha.main.R;
import com.drarobex.main.BaseActivity;
import com.drarobex.main.adapter.WithdrawListAdapter;

import java.util.ArrayList;
import java.util.Map;

import unnamed.FileDownloadTask;
import unnamed.LoadingDialog;
import unnamed.RequestParams;
import unnamed.StringLookup;

public class DrarobexWithdrawHistoryActivity extends BaseActivity {
    public RecyclerView recyclerView;
    public TextView emptyText;
    /**
     * The in-flight request, which is cancelled when a new one starts.
     */
    public FileDownloadTask request;
    /**
     * Copied from each successful response, and gates both the scroll trigger and the adapter's
     * paging flag.
     */
    public boolean hasMore = false;
    /**
     * Cursor from the last successful response, sent only with paging requests.
     */
    public long nextCursor = 0;
    /**
     * True from the start of a request until a callback clears it. It keeps the scroll listener
     * from firing duplicate requests.
     */
    public boolean loading = false;
    /**
     * Set only by LoadCallback's failure path and reset when a new request starts.
     */
    public boolean loadFailed = false;
    /**
     * Holds WithdrawRecord objects. A refresh clears it, and each page appends to it.
     */
    public ArrayList withdrawList = new ArrayList();

    /**
     * Static entry points that let LoadCallback, ResponseCallback and the listeners reach this
     * activity's loading and display methods.
     */
    public static void showRecordsOf(DrarobexWithdrawHistoryActivity activity, boolean refresh) {
        activity.showRecords(refresh);
    }

    public static void requestHistoryOf(DrarobexWithdrawHistoryActivity activity, boolean refresh, long cursor) {
        activity.requestHistory(refresh, cursor);
    }

    private void showRecords(boolean refresh) {
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        // A refresh drops the current adapter so a new one is built over the reloaded list.
        if (refresh) {
            adapter = null;
        }
        if (this.withdrawList == null || this.withdrawList.size() == 0) {
            this.emptyText.setVisibility(View.VISIBLE);
            // After a failure with nothing loaded, tapping the label retries as a refresh. Refresh
            // requests ignore the cursor argument.
            if (this.loadFailed) {
                this.emptyText.setText(R.string.load_error);
                this.emptyText.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        DrarobexWithdrawHistoryActivity.requestHistoryOf(DrarobexWithdrawHistoryActivity.this, true, DrarobexWithdrawHistoryActivity.this.nextCursor);
                    }
                });
            } else {
                this.emptyText.setText(R.string.withdraw_no_history);
            }
            this.recyclerView.setVisibility(View.GONE);
            return;
        }
        this.emptyText.setVisibility(View.GONE);
        this.recyclerView.setVisibility(View.VISIBLE);
        if (adapter == null) {
            // The adapter's click listener requests the next page as a non-refresh call.
            this.recyclerView.setAdapter(new WithdrawListAdapter(this, this.withdrawList, this.hasMore, new View.OnClickListener() {
                public void onClick(View view) {
                    DrarobexWithdrawHistoryActivity.requestHistoryOf(DrarobexWithdrawHistoryActivity.this, false, DrarobexWithdrawHistoryActivity.this.nextCursor);
                }
            }));
        } else {
            WithdrawListAdapter withdrawListAdapter = (WithdrawListAdapter) adapter;
            // The count is captured before the update, and only the row at oldCount - 1 is
            // notified.
            int oldCount = adapter.getItemCount();
            // On failure the items are left untouched and the adapter is flagged with an error.
            // Otherwise the items, loading flag and paging flag are all replaced.
            if (this.loadFailed) {
                withdrawListAdapter.setLoading(false);
                withdrawListAdapter.setLoadError(true);
            } else {
                withdrawListAdapter.setItems(this.withdrawList);
                withdrawListAdapter.setLoading(false);
                withdrawListAdapter.setLoadError(false);
                withdrawListAdapter.pagingEnabled = this.hasMore;
            }
            withdrawListAdapter.notifyItemChanged(oldCount - 1);
        }
        // Load the next page when the list is scrolled near its end
        this.recyclerView.clearOnScrollListeners();
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                int totalItemCount = layoutManager.getItemCount();
                // The listener fires when fewer than 2 rows remain past the last visible one, for
                // example 20 rows with row 19 visible gives 1. The user must also be scrolling
                // down, more than one row must exist, no load may be running, more data must be
                // available, and the last load must not have failed.
                if (totalItemCount - lastVisibleItem < 2 && !DrarobexWithdrawHistoryActivity.this.loading && DrarobexWithdrawHistoryActivity.this.hasMore && !DrarobexWithdrawHistoryActivity.this.loadFailed && dy > 0 && totalItemCount > 1) {
                    ((WithdrawListAdapter) recyclerView.getAdapter()).setLoading(true);
                    DrarobexWithdrawHistoryActivity.requestHistoryOf(DrarobexWithdrawHistoryActivity.this, false, DrarobexWithdrawHistoryActivity.this.nextCursor);
                }
            }
        });
    }

    public final void requestHistory(boolean refresh, long cursor) {
        // Both flags are set before the request so the scroll check sees a load in progress and no
        // stale failure.
        this.loading = true;
        this.loadFailed = false;
        if (this.request != null) {
            this.request.cancel();
        }
        Map<String, String> arrayMap = new ArrayMap<>();
        // A refresh opens a modal loading dialog that LoadCallback dismisses. Only paging requests
        // carry the cursor parameter.
        if (refresh) {
            LoadingDialog.show(this, getText(R.string.string_loading), null);
        } else {
            arrayMap.put(StringLookup.decode("", ""), String.valueOf(cursor));
        }
        arrayMap.put(StringLookup.decode("", ""), StringLookup.decode("", ""));
        this.request = new FileDownloadTask();
        this.request.setListener(new LoadCallback(this, refresh));
        this.request.postForm(RequestParams.getApiUrl(), RequestParams.build(arrayMap));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw_history);
        this.emptyText = findViewById(R.id.withdraw_no_history_text);
        this.recyclerView = findViewById(R.id.withdraw_list);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The first load is a refresh, so nextCursor, still 0 here, is not sent.
        requestHistory(true, this.nextCursor);
    }
}
