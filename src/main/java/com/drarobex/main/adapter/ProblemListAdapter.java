/*
 * Lists problem titles. Tapping row i opens DrarobexProblemActivity with a single extra, whose
 * value joins a looked-up prefix, the 1-based row number and a looked-up suffix.
 */
package com.drarobex.main.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.abclvcha.main.R;
import com.drarobex.main.activity.DrarobexProblemActivity;
import com.drarobex.main.adapter.holder.ProblemHolder;

import java.util.List;

import unnamed.StringLookup;

public class ProblemListAdapter extends RecyclerView.Adapter<ProblemHolder> {

    public Context context;

    public List titles;

    public List subtitles;

    public ProblemListAdapter(Context context, List titles, List subtitles) {
        this.context = context;
        this.titles = titles;
        this.subtitles = subtitles;
    }

    @Override
    public void onBindViewHolder(@NonNull ProblemHolder holder, final int i) {
        // Example: position 0 puts "1" between the prefix and the suffix, and position 4 puts "5".
        holder.itemView.setOnClickListener(v -> context.startActivity(new Intent(context, DrarobexProblemActivity.class)
                .putExtra(StringLookup.get("", ""),
                        StringLookup.get("", "") + (i + 1) + StringLookup.get("", ""))));
        holder.titleText.setText((CharSequence) titles.get(i));
    }

    @NonNull
    @Override
    public ProblemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ProblemHolder(LayoutInflater.from(context).inflate(R.layout.problem_layout, parent, false));
    }

    @Override
    public int getItemCount() {
        // The row count follows titles only.
        return titles.size();
    }
}
