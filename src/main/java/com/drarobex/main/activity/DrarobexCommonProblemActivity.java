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
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.common_activity_recyclerview);
        String[] androidOnClickDesArray = getResources().getStringArray(R.array.common_android_problem);
        String[] otherOnClickDesArray = getResources().getStringArray(R.array.common_other_problem);
        List<String> onClickTitleList = new ArrayList<>();
        List<String> onClickDesList = new ArrayList<>();
        onClickTitleList.addAll(Arrays.asList(androidOnClickDesArray));
        onClickTitleList.addAll(Arrays.asList(otherOnClickDesArray));
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        ProblemListAdapter problemListAdapter = new ProblemListAdapter(this, onClickTitleList, onClickDesList);
        recyclerView.setAdapter(problemListAdapter);
        this.findViewById(R.id.problem_feedback_list).setOnClickListener(v -> {
            openFeedback();
        });
    }
}
