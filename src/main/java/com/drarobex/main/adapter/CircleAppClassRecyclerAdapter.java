/*
 * Shows a list of class names as a single-selection strip, where the selected row is bold on a
 * white background and the other rows use normal text. Selection is tracked in two places:
 * selectedPosition for the adapter, and a selected flag on each holder. A click restyles the
 * clicked row directly. It then restyles the previous row if that row is laid out, or schedules a
 * rebind if not, stores the new position, and forwards the click to the supplied listener. Row 0
 * keeps a green rounded background whenever it is not selected.
 */
package com.drarobex.main.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.abclvcha.main.R;
import com.drarobex.main.adapter.holder.AppClassHolder;

import java.util.ArrayList;

public class CircleAppClassRecyclerAdapter extends RecyclerView.Adapter<AppClassHolder> {

    public Context context;

    /**
     * Each element is cast to CharSequence when bound, so the list must hold text values.
     */
    public ArrayList appClasses;

    /**
     * Index of the highlighted row; the click handler reads it to find the old row before
     * overwriting it.
     */
    public int selectedPosition;

    /**
     * Used only to look up the previously selected holder by layout position.
     */
    public RecyclerView recyclerView;

    public View.OnClickListener clickListener;

    public CircleAppClassRecyclerAdapter(Context context, ArrayList appClasses, RecyclerView recyclerView, int selectedPosition, View.OnClickListener clickListener) {
        this.context = context;
        this.appClasses = appClasses;
        this.selectedPosition = selectedPosition;
        this.recyclerView = recyclerView;
        this.clickListener = clickListener;
    }

    @Override
    public void onBindViewHolder(@NonNull AppClassHolder holder, final int position) {
        // Unselected rows reset their background and typeface explicitly because a recycled holder
        // may still carry selected styling.
        if (selectedPosition != position) {
            if (position == 0) {
                holder.itemView.setBackgroundResource(R.drawable.rounded_rectangle_20r_rt_green);
            } else {
                holder.itemView.setBackground(null);
            }
            holder.nameText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            holder.selected = false;
        } else {
            holder.selected = true;
            holder.itemView.setBackgroundResource(R.color.white_color);
            holder.nameText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        }
        holder.nameText.setText((CharSequence) appClasses.get(position));
        holder.index = position;
        // The holder is stored as the view's tag so the click handler can read its index and
        // selected flag from the clicked view.
        holder.itemView.setTag(holder);
        holder.itemView.setOnClickListener(v -> {
            final AppClassHolder clicked = (AppClassHolder) v.getTag();
            // Clicking the row that is already selected does nothing, so the external listener is
            // not called twice.
            if(!clicked.selected) {
                clicked.selected = true;
                holder.itemView.setBackgroundResource(R.color.white_color);
                clicked.nameText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                AppClassHolder selectedHolder = (AppClassHolder) recyclerView.findViewHolderForLayoutPosition(selectedPosition);
                // findViewHolderForLayoutPosition returns null when the old row is off screen. In
                // that case notifyItemChanged queues a rebind that runs on a later layout pass,
                // after selectedPosition is updated below, so the old row is then drawn
                // unselected.
                if (selectedHolder != null) {
                    if (selectedPosition == 0) {
                        selectedHolder.itemView.setBackgroundResource(R.drawable.rounded_rectangle_20r_rt_green);
                    } else {
                        selectedHolder.itemView.setBackgroundResource(R.color.circle_app_class_background_color);
                    }
                    selectedHolder.nameText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                    selectedHolder.selected = false;
                } else {
                    notifyItemChanged(selectedPosition);
                }
                // Example: if row 2 is selected and row 5 is clicked, row 5 turns bold and white,
                // row 2 is restyled or rebound, and selectedPosition becomes 5 before the listener
                // runs.
                selectedPosition = clicked.index;
                if (clickListener != null) {
                    clickListener.onClick(v);
                }
            }
        });
    }

    @NonNull
    @Override
    public AppClassHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new AppClassHolder(LayoutInflater.from(context).inflate(R.layout.circle_app_class_item, parent, false));
    }

    @Override
    public int getItemCount() {
        return appClasses.size();
    }
}
