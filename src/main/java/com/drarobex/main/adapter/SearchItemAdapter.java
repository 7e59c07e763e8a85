/*
 * Shows search suggestion strings with the first occurrence of the keyword in bold, and a click
 * opens the chosen entry through SearchView. The first row may contain a suffix that is grayed out
 * and cut from the name passed on click. setKeyword only affects later binds, so the caller must
 * refresh the list to update the highlight.
 */
package com.drarobex.main.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.abclvcha.main.R;
import com.drarobex.main.View.SearchView;
import com.drarobex.main.adapter.holder.SearchItemHolder;

import java.util.List;

import unnamed.VpnController;

public class SearchItemAdapter extends RecyclerView.Adapter<SearchItemHolder> {

    public Context context;
    public LayoutInflater inflater;
    /**
     * Kept by reference rather than copied, so changes to the caller's list appear after a
     * refresh.
     */
    public List<String> items;
    public String keyword;

    public SearchItemAdapter(Context context, List<String> items, String keyword) {
        this.context = context;
        this.items = items;
        this.keyword = keyword;
        this.inflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public SearchItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new SearchItemHolder(this.inflater.inflate(R.layout.search_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull SearchItemHolder holder, int position) {

        final String name = this.items.get(position);
        SpannableString spannableString = new SpannableString(name);
        // Only the first match is bolded, and the match is case-sensitive. A null keyword throws
        // here.
        int start = name.indexOf(this.keyword);
        if (start != -1) {
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), start, start + this.keyword.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }


        String displayName = name;
        // The first entry may carry a grayed-out suffix that is not part of the search target
        if (position == 0) {
            String searchExt = this.context.getString(R.string.search_ext);
            int index = name.indexOf(searchExt);
            if (index > -1) {
                ForegroundColorSpan span = new ForegroundColorSpan(VpnController.getColor(R.color.gray_color));
                spannableString.setSpan(span, index, index + searchExt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // For a name whose suffix starts at index 3, only the first three characters are
                // opened. The suffix stays visible but gray.
                displayName = name.substring(0, index);
            }

        }
        holder.itemText.setText(spannableString);

        final String openName = displayName;
        holder.itemView.setOnClickListener(v -> {
            // The context is cast to Activity, so the adapter must be created with an Activity
            // context.
            SearchView.openSearchTarget((Activity) SearchItemAdapter.this.context, openName);
        });
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }
}
