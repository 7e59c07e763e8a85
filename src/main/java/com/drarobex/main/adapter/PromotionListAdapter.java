/*
 * Shows promotion income records in a RecyclerView, followed by a footer row that reports paging
 * status. Rows below items.size() are record rows (view type 1), and the row just past them is the
 * footer (type 2). getItemCount decides from pagingEnabled, loading and loadError whether that
 * footer exists. The caller changes state through setItems, setLoading and setLoadError and must
 * then notify the adapter itself, since none of these setters does. Record rows build their title
 * from the record's type, period, VIP type and amounts, and income-type rows open a detail page on
 * click.
 */
package com.drarobex.main.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.abclvcha.main.R;
import com.drarobex.main.adapter.holder.PromotionItemFooterHolder;
import com.drarobex.main.adapter.holder.PromotionItemHolder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import unnamed.AppUtils;
import unnamed.PromotionRecord;
import unnamed.RequestParams;
import unnamed.StringLookup;

public class PromotionListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public Context context;
    public boolean pagingEnabled;
    /**
     * The constructor and setItems copy the caller's elements into this list, so later changes to
     * the caller's list don't appear until setItems is called again.
     */
    public ArrayList<PromotionRecord> items = new ArrayList<>();
    public View.OnClickListener retryListener;
    public boolean loadError = false;
    /**
     * One formatter instance is reused for every row's createTime.
     */
    public SimpleDateFormat dateFormat = new SimpleDateFormat(StringLookup.decode("", ""));
    public boolean loading = false;

    public PromotionListAdapter(Context context, ArrayList<PromotionRecord> items, boolean pagingEnabled, View.OnClickListener retryListener) {
        this.context = context;
        this.items.addAll(items);
        this.pagingEnabled = pagingEnabled;
        this.retryListener = retryListener;
    }

    /**
     * Compares the code against four decoded keys in turn and returns the matching period label.
     * An unmatched or null code falls back to the month label, so an unknown period still produces
     * text.
     */
    public final String getIncomeTitle(String incomeType) {
        if (StringLookup.decode("", "").equals(incomeType)) {
            return this.context.getString(R.string.week_income);
        } else if (StringLookup.decode("", "").equals(incomeType)) {
            return this.context.getString(R.string.month_income);
        } else if (StringLookup.decode("", "").equals(incomeType)) {
            return this.context.getString(R.string.quarter_income);
        } else if (StringLookup.decode("", "").equals(incomeType)) {
            return this.context.getString(R.string.year_income);
        }
        return this.context.getString(R.string.month_income);
    }


    @Override
    public int getItemViewType(int position) {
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
            // With 10 items and paging disabled this returns 11. With paging on and both flags
            // false it returns 10, and the footer disappears.
            return this.items.size() + 1;
        } else {
            return this.items.size();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // View type 1 gets a record holder, and every other type gets the footer holder.
        if (viewType == 1) {
            holder = new PromotionItemHolder(LayoutInflater.from(context).inflate(R.layout.promotion_detail_item_layout, parent, false));
        } else {
            holder = new PromotionItemFooterHolder(LayoutInflater.from(context).inflate(R.layout.promotion_detail_item_footer_layout, parent, false));
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof PromotionItemHolder) {
            PromotionItemHolder itemHolder = (PromotionItemHolder) holder;
            // Only reached for positions below items.size(), because getItemViewType sends later
            // positions to the footer holder.
            final PromotionRecord model = this.items.get(position);
            // Types 1 and 2 are direct and proxy income, and type 3 is a reward. Any other type
            // leaves the icon and state text unchanged from this holder's previous bind.
            switch (model.type) {
                case 1:
                    itemHolder.iconImage.setImageResource(R.drawable.invite_income_icon);
                    itemHolder.stateText.setText(R.string.diret_income);
                    break;
                case 2:
                    itemHolder.iconImage.setImageResource(R.drawable.invite_income_icon2);
                    itemHolder.stateText.setText(R.string.proxy_income);
                    break;
                case 3:
                    itemHolder.iconImage.setImageResource(R.drawable.reward_income_icom);
                    itemHolder.stateText.setText(R.string.reward_income);
                    break;

            }

            String title;
            // Income titles are composed in this order: optional first-purchase prefix, charge
            // label, period label, VIP tier (vipType 2 is super, anything else general), pay
            // amount, currency unit, then the income value. payAmount is divided by 100.0, so 9900
            // prints as 99.0.
            if (model.type == 1 || model.type == 2) {
                StringBuilder sb = new StringBuilder();
                if (model.first) {
                    sb.append(context.getString(R.string.promotion_first));
                }
                sb.append(context.getString(R.string.charge_activity_charge));
                sb.append(getIncomeTitle(model.period));
                sb.append(context.getString(model.vipType == 2 ? R.string.super_vip : R.string.general_vip));
                sb.append(model.payAmount / 100.0);
                sb.append(context.getString(R.string.rmb_unit));
                sb.append(StringLookup.decode("", ""));
                sb.append(context.getString(R.string.income_text));
                sb.append(model.incomeValue).append(StringLookup.decode("", ""));
                title = sb.toString();

                // The click opens a URI built from the base URL, a decoded path and the record id.
                // The context is cast to Activity, so the adapter must be created with an Activity
                // context.
                itemHolder.itemView.setOnClickListener(v -> AppUtils.openUriSimple((Activity) PromotionListAdapter.this.context, RequestParams.getBaseUrl() + StringLookup.decode("", "") + model.recordId));
            } else {
                // Cleared so that a recycled holder which last showed an income record does not
                // keep that record's click handler.
                itemHolder.itemView.setOnClickListener(null);
                // Reached only for types other than 1 and 2, so type 3 shows the year reward title
                // and any other type shows the generic incentive title.
                switch (model.type) {
                    case 1:
                        title = context.getString(R.string.month_reward);
                        break;

                    case 2:
                        title = context.getString(R.string.quarter_reward);
                        break;
                    case 3:
                        title = context.getString(R.string.year_reward);
                        break;
                    default:
                        title = context.getString(R.string.incentive_rewards);
                }
            }


            itemHolder.titleText.setText(title);
            // amount is divided by 100.0 before the decoded pattern formats it, so 1250 is
            // formatted from 12.5.
            itemHolder.moneyText.setText(StringLookup.decode("", "") + String.format(StringLookup.decode("", ""), model.amount / 100.0));
            itemHolder.timeText.setText(dateFormat.format(model.createTime));

        } else if (holder instanceof PromotionItemFooterHolder) {
            PromotionItemFooterHolder footerHolder = (PromotionItemFooterHolder) holder;
            // The error state takes priority over loading: the footer shows the error text and a
            // tap runs retryListener.
            if (this.loadError) {
                footerHolder.footerText.setText(R.string.load_error);
                if (this.items != null) {
                    footerHolder.footerText.setOnClickListener(this.retryListener);
                }
            } else {
                // The listener is cleared outside the error state, so tapping the loading or
                // no-more text does nothing.
                footerHolder.footerText.setOnClickListener(null);
                if (this.loading) {
                    footerHolder.footerText.setText(R.string.string_loading);
                } else {
                    footerHolder.footerText.setText(R.string.app_no_more);
                }
            }
        }
    }

    /**
     * These setters only change flags. getItemCount and the footer text depend on them, so the
     * caller must notify the adapter afterwards.
     */
    public void setLoadError(boolean loadError) {
        this.loadError = loadError;
    }

    /**
     * Replaces the contents in place and keeps the same list instance. A null argument throws from
     * addAll.
     */
    public void setItems(ArrayList<PromotionRecord> items) {
        this.items.clear();
        this.items.addAll(items);
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }
}
