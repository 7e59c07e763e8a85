/*
 * Shows withdrawal records in a RecyclerView using the same footer scheme as the promotion list.
 * Positions below items.size() are records, and the next position is a footer whose presence
 * depends on pagingEnabled, loading and loadError. Each record row shows method, amount, status
 * and time, and a click opens a detail activity with the record as an extra. After calling a
 * setter, the caller must call a notify method itself.
 */
package com.drarobex.main.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.abclvcha.main.R;
import com.drarobex.main.activity.DrarobexWithdrawDetailActivity;
import com.drarobex.main.adapter.holder.PromotionItemFooterHolder;
import com.drarobex.main.adapter.holder.WithdrawItemHolder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import unnamed.StringLookup;
import unnamed.WithdrawRecord;

public class WithdrawListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public Context context;
    public boolean pagingEnabled;
    /**
     * The constructor and setItems copy elements into this list rather than keeping the caller's
     * list.
     */
    public ArrayList<WithdrawRecord> items = new ArrayList<>();
    public View.OnClickListener retryListener;
    public boolean loadError = false;
    public boolean loading = false;
    public SimpleDateFormat dateFormat = new SimpleDateFormat(StringLookup.decode("", ""));

    public WithdrawListAdapter(Context context, ArrayList<WithdrawRecord> items, boolean pagingEnabled, View.OnClickListener retryListener) {
        this.context = context;
        this.items.addAll(items);
        this.pagingEnabled = pagingEnabled;
        this.retryListener = retryListener;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions below the item count are record rows (type 1), and the one after them is the
        // footer (type 2).
        if (position < this.items.size()) {
            return 1;
        } else {
            return 2;
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the footer unless paging has nothing more to show
        if (!this.pagingEnabled || this.loading || this.loadError) {
            // With 5 items and loading true this returns 6. With paging on and neither flag set it
            // returns 5.
            return this.items.size() + 1;
        } else {
            return this.items.size();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == 1) {
            holder = new WithdrawItemHolder(LayoutInflater.from(context).inflate(R.layout.withdraw_item_layout, parent, false));
        } else {
            // The footer row reuses the promotion footer holder and layout.
            holder = new PromotionItemFooterHolder(LayoutInflater.from(context).inflate(R.layout.promotion_detail_item_footer_layout, parent, false));
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof WithdrawItemHolder) {
            WithdrawItemHolder withdrawItemHolder = (WithdrawItemHolder) holder;
            final WithdrawRecord item = this.items.get(position);
            // Type 1 gets one method label, and every other type gets the other.
            if (item.type == 1) {
                withdrawItemHolder.titleText.setText(R.string.usdt_method);
            } else {
                withdrawItemHolder.titleText.setText(R.string.alipay_method);
            }
            // amount is divided by 100.0, so 2550 shows as 25.5.
            withdrawItemHolder.moneyText.setText(String.valueOf(item.amount / 100.0));
            // Statuses 1 to 4 each map to a label. Any other status leaves the text from this
            // holder's previous bind.
            switch (item.status) {

                case 1:
                    withdrawItemHolder.stateText.setText(R.string.processing);
                    break;
                case 2:
                    withdrawItemHolder.stateText.setText(R.string.processed);
                    break;
                case 4:
                    withdrawItemHolder.stateText.setText(R.string.account_error);
                    break;
                case 3:
                    withdrawItemHolder.stateText.setText(R.string.verification_failed);
                    break;
            }
            withdrawItemHolder.timeText.setText(dateFormat.format(item.createTime));
            // The record is stored as the view's tag, so the listener reads whichever record the
            // row currently shows. Passing it to putExtra requires WithdrawRecord to be
            // Serializable or Parcelable.
            withdrawItemHolder.itemView.setTag(item);
            withdrawItemHolder.itemView.setOnClickListener(v -> {
                WithdrawRecord record = (WithdrawRecord) v.getTag();
                context.startActivity(new Intent(this.context, DrarobexWithdrawDetailActivity.class).putExtra(StringLookup.decode("", ""), record));
            });
        } else if (holder instanceof PromotionItemFooterHolder) {
            PromotionItemFooterHolder footerHolder = (PromotionItemFooterHolder) holder;
            // The error text takes priority, and a footer tap then triggers retryListener.
            if (this.loadError) {
                footerHolder.footerText.setText(R.string.load_error);
                if (this.items != null) {
                    footerHolder.footerText.setOnClickListener(this.retryListener);
                }
            } else {
                // Cleared outside the error state, so the loading and no-more text cannot be
                // tapped.
                footerHolder.footerText.setOnClickListener(null);
                if (this.loading) {
                    footerHolder.footerText.setText(R.string.string_loading);
                } else {
                    footerHolder.footerText.setText(R.string.app_no_more);
                }
            }
        }
    }

    public void setLoadError(boolean loadError) {
        this.loadError = loadError;
    }

    /**
     * Replaces the contents in place. The caller must notify the adapter afterwards.
     */
    public void setItems(ArrayList<WithdrawRecord> items) {
        this.items.clear();
        this.items.addAll(items);
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }
}
