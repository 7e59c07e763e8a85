/*
 * Shows a two-page ViewPager filled from one API request sent through FileDownloadTask. Page 0
 * lists the hot apps. Page 1 splits into a category list on the left, a quarter of the width, and
 * the selected category's apps on the right. When the callback gets event 5, the JSON is parsed
 * into CircleApp lists and passed to show through VpnController.runOnMainThread. The selected
 * category lives in the category field, starts from an intent extra, and changes when a category
 * row is clicked.
 */
package com.drarobex.main.activity;

import android.os.Bundle;
import android.util.ArrayMap;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.drarobex.main.BaseActivity;
import com.drarobex.main.adapter.CircleAppClassRecyclerAdapter;
import com.drarobex.main.adapter.CircleAppHotListRecyclerAdapter;
import com.drarobex.main.adapter.CircleAppListRecyclerAdapter;
import com.drarobex.main.adapter.CircleAppViewPagerAdapter;
import com.drarobex.main.adapter.holder.AppClassHolder;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import unnamed.AppUtils;
import unnamed.CircleApp;
import unnamed.FileDownloadTask;
import unnamed.JsonCallback;
import unnamed.RequestParams;
import unnamed.StringDecoder;
import unnamed.VpnController;

/**
 * The circle's apps: page 0 the hot ranking, page 1 the apps by category (categories on the left).
 * The lists come from the API: the hot apps, and the classes each with a name and apps.
 */
public class DrarobexCircleAPPActivity extends BaseActivity {
    private ViewPager pager;
    /**
     * Index of the selected category, shared by the intent extra, the click handler and the app
     * adapter.
     */
    private int category;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pager = new ViewPager(this);
        // A view id lets the pager's state, such as the current page, be saved and restored.
        pager.setId(android.R.id.list);
        setContentView(pager);
        // Defaults to the first category when the extra is absent.
        category = getIntent().getIntExtra(StringDecoder.decode("", ""), 0);
        new FileDownloadTask().setCallback((request, event, data) -> {
            // Only event 5 is handled; every other event is ignored.
            if (event == 5) {
                AppUtils.handleJsonResult((String) data, new JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        ArrayList<CircleApp> hot = apps(result.optJSONArray(StringDecoder.decode("", "")));
                        ArrayList<String> names = new ArrayList<>();
                        ArrayList<ArrayList<CircleApp>> groups = new ArrayList<>();
                        JSONArray classes = result.optJSONArray(StringDecoder.decode("", ""));
                        // A missing array leaves both lists empty, since the null check sits in
                        // the loop condition.
                        for (int i = 0; classes != null && i < classes.length(); i++) {
                            JSONObject c = classes.optJSONObject(i);
                            names.add(c.optString(StringDecoder.decode("", "")));
                            groups.add(apps(c.optJSONArray(StringDecoder.decode("", ""))));
                        }
                        // Views are built on the main thread, with the parsed lists captured by
                        // the lambda.
                        VpnController.runOnMainThread(() -> show(hot, names, groups));
                    }

                    @Override
                    public void onFailure(int code, String message) {
                    }
                });
            }
        }).request(RequestParams.getApiUrl(), RequestParams.build(new ArrayMap<>()));
    }

    /**
     * A null array gives an empty list; each element is wrapped as a CircleApp, and a non-object
     * entry is passed on as the null optJSONObject returns.
     */
    private static ArrayList<CircleApp> apps(JSONArray array) {
        ArrayList<CircleApp> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(new CircleApp(array.optJSONObject(i)));
        }
        return list;
    }

    private void show(ArrayList<CircleApp> hot, ArrayList<String> names, ArrayList<ArrayList<CircleApp>> groups) {
        // The response can arrive after the screen is closing, so nothing is built then.
        if (isFinishing()) {
            return;
        }
        // Ensures groups has an entry at index 0 even when the response had no categories.
        if (groups.isEmpty()) {
            groups.add(new ArrayList<>());
        }
        RecyclerView hotList = list();
        hotList.setAdapter(new CircleAppHotListRecyclerAdapter(this, hot));
        LinearLayout classPage = new LinearLayout(this);
        RecyclerView classList = list();
        RecyclerView appList = list();
        CircleAppListRecyclerAdapter appAdapter = new CircleAppListRecyclerAdapter(this, groups, category);
        appList.setAdapter(appAdapter);
        classList.setAdapter(new CircleAppClassRecyclerAdapter(this, names, classList, category, v -> {
            // The clicked row's tag is its AppClassHolder; its index becomes the category, and the
            // right-hand list is redrawn for it.
            category = ((AppClassHolder) v.getTag()).index;
            appAdapter.setSelectedIndex(category);
            appAdapter.notifyDataSetChanged();
        }));
        // Width 0 with weights 1 and 3 splits the row a quarter to three quarters, e.g. 1080px
        // becomes 270 and 810.
        classPage.addView(classList, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        classPage.addView(appList, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 3));
        ArrayList pages = new ArrayList<>();
        pages.add(hotList);
        pages.add(classPage);
        // On the first show the start page comes from an intent extra, default 0; if show runs
        // again with an adapter already set, the current page is kept.
        int page = pager.getAdapter() == null ? getIntent().getIntExtra(StringDecoder.decode("", ""), 0) : pager.getCurrentItem();
        pager.setAdapter(new CircleAppViewPagerAdapter(pages));
        pager.setCurrentItem(page);
    }

    private RecyclerView list() {
        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        return list;
    }
}
