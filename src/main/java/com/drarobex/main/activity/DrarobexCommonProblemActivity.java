/*
 * Lists common problems and links to the feedback list. Titles from two string arrays, Android
 * problems first and other problems after, are merged into one list and given to
 * ProblemListAdapter in a vertical RecyclerView. A button opens DrarobexFeedbackListActivity
 * through openFeedback.
 */
package com.drarobex.main.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.abclvcha.main.R;
import com.drarobex.main.BaseActivity;
import com.drarobex.main.adapter.ProblemListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DrarobexCommonProblemActivity extends BaseActivity {

    public final void openFeedback() {
        startActivity(new Intent(this, DrarobexFeedbackListActivity.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_common_problem);
        RecyclerView recyclerView = findViewById(R.id.common_activity_recyclerview);
        String[] androidProblemTitles = getResources().getStringArray(R.array.common_android_problem);
        String[] otherProblemTitles = getResources().getStringArray(R.array.common_other_problem);
        List<String> titleList = new ArrayList<>();
        // Given to the adapter with no entries; only the title list is filled here.
        List<String> descriptionList = new ArrayList<>();
        titleList.addAll(Arrays.asList(androidProblemTitles));
        titleList.addAll(Arrays.asList(otherProblemTitles));
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        ProblemListAdapter problemListAdapter = new ProblemListAdapter(this, titleList, descriptionList);
        recyclerView.setAdapter(problemListAdapter);
        // The button delegates to openFeedback, which starts the feedback list from this activity.
        this.findViewById(R.id.problem_feedback_list).setOnClickListener(v -> {
            openFeedback();
        });
    }
}
