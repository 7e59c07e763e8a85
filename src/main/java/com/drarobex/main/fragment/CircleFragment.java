/*
 * Shows the circle page: a top pager and two five-column grids built from three lists of
 * CircleItem. onCreateView first fills the lists from the JSON cached in PrefsStore, or from
 * defaultData, and binds the views, so content appears before any network call. When the user is
 * logged in and the static dataRequested flag is clear, fetchCircleData sends a request.
 * CircleDataCallback then parses the fresh response, caches it and calls bindViews again. The flag
 * is shared by all instances and stops a second request from starting while one is marked in
 * progress.
 */
package com.drarobex.main.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.abclvcha.main.R;
import com.drarobex.main.View.TopView;
import com.drarobex.main.activity.DrarobexCircleAPPActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.StringDecoder;
import unnamed.AppUtils;
import unnamed.CircleItem;
import unnamed.PrefsStore;
import unnamed.VpnController;
import com.bumptech.glide.Glide;
import unnamed.RequestParams;
import unnamed.UserManager;
import unnamed.FileDownloadTask;

public class CircleFragment extends BaseFragment {

    /**
     * Set before each fetch and cleared by CircleDataCallback.onFailure or by listener event 0. A
     * success leaves it set, so onResume fetches again only after it has been cleared.
     */
    public static boolean dataRequested = false;

    /**
     * Fallback JSON parsed in onCreateView when no response has been cached yet.
     */
    public static final String defaultData = StringDecoder.decode("", "");

    public TopView topView;

    /**
     * Each list is replaced whole by parseCircleData and never merged; bindViews and the click
     * listeners read whichever list is current.
     */
    public ArrayList<CircleItem> hotList = new ArrayList<>();
    public ArrayList<CircleItem> classList = new ArrayList<>();
    public ArrayList<CircleItem> topList = new ArrayList<>();

    public static void applyResponse(CircleFragment fragment, JSONObject response) {
        fragment.parseCircleData(response);
    }

    public static void refreshViews(CircleFragment fragment, ViewGroup root) {
        fragment.bindViews(root);
    }

    /**
     * Each of the three arrays replaces its list only when it is present and non-empty, so a
     * response that lacks one keeps the previous items. Missing string fields become empty strings
     * through optString. Hot entries take four fields, class entries three and top entries two.
     */
    private void parseCircleData(JSONObject response) {

        JSONArray data = response.optJSONArray(StringDecoder.decode("", ""));
        if (data != null && data.length() > 0) {
            ArrayList<CircleItem> hotList = new ArrayList<>();
            for (int i = 0; i < data.length(); i++) {
                JSONObject obj = data.optJSONObject(i);
                CircleItem item = new CircleItem(obj.optString(StringDecoder.decode("", "")),
                        obj.optString(StringDecoder.decode("", "")),
                        obj.optString(StringDecoder.decode("", "")),
                        obj.optString(StringDecoder.decode("", "")));
                hotList.add(item);
                this.hotList = hotList;
            }
        }

        data = response.optJSONArray(StringDecoder.decode("", ""));
        if (data != null && data.length() > 0) {
            ArrayList<CircleItem> classList = new ArrayList<>();
            for (int i = 0; i < data.length(); i++) {
                JSONObject obj = data.optJSONObject(i);
                CircleItem item = new CircleItem(obj.optString(StringDecoder.decode("", "")),
                        obj.optString(StringDecoder.decode("", "")),
                        obj.optString(StringDecoder.decode("", "")));
                classList.add(item);
            }
            this.classList = classList;
        }

        data = response.optJSONArray(StringDecoder.decode("", ""));
        if (data != null && data.length() > 0) {
            ArrayList<CircleItem> topList = new ArrayList<>();
            for (int i = 0; i < data.length(); i++) {
                JSONObject obj = data.optJSONObject(i);
                CircleItem item = new CircleItem(obj.optString(StringDecoder.decode("", "")),
                        obj.optString(StringDecoder.decode("", "")));
                topList.add(item);
            }
            this.topList = topList;
        }
    }

    public final void bindViews(final ViewGroup root) {

        // getView returns null once the fragment's view is gone, which CircleDataCallback passes
        // straight in; returning here avoids touching views that no longer exist.
        if (root == null) {
            return;
        }

        topView = root.findViewById(R.id.circle_view_pager);
        topView.setData(topList);
        // The lambda reads the topList field when the click happens, so the pager position indexes
        // the list as it is at click time.
        topView.setTopViewClickListener(position -> {
            if (!AppUtils.isFastClick()
                    && VpnController.isActivityValid(getActivity())) {
                CircleItem data = topList.get(position);
                AppUtils.openUriSimple(getActivity(), data.getUrl());
            }
        });

        // One listener serves both grids; each cell carries its CircleItem as the view tag, set in
        // populateGrid.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (AppUtils.isFastClick()
                        || !VpnController.isActivityValid(getActivity())) {
                    return;
                }

                CircleItem hotData = (CircleItem) v.getTag();
                AppUtils.openLink(getActivity(), hotData.getUrl(), hotData.getTitle());
            }
        };

        ViewGroup classGroup = root.findViewById(R.id.circle_class_group);
        // Clearing first stops a second bind, after fresh data arrives, from appending duplicate
        // rows.
        classGroup.removeAllViews();
        populateGrid(classGroup, 5, classList, listener);

        root.findViewById(R.id.circle_app_class_more).setOnClickListener(v -> {
            if (VpnController.isActivityValid(getActivity())
                    && !AppUtils.isFastClick()) {
                Intent intent = new Intent(getActivity(), DrarobexCircleAPPActivity.class);
                // The class "more" button puts 1 under this key and the hot "more" button below
                // puts 0 under the same key.
                intent.putExtra(StringDecoder.decode("", ""), 1);
                startActivity(intent);
            }
        });

        root.findViewById(R.id.circle_app_hot_more).setOnClickListener(v -> {
            if (VpnController.isActivityValid(getActivity())
                    && !AppUtils.isFastClick()) {
                Intent intent = new Intent(getActivity(), DrarobexCircleAPPActivity.class);
                intent.putExtra(StringDecoder.decode("", ""), 0);
                startActivity(intent);
            }
        });

        ViewGroup hotGroup = root.findViewById(R.id.circle_hot_group);
        hotGroup.removeAllViews();
        populateGrid(hotGroup, 5, hotList, listener);
    }

    /**
     * Lays items out in rows of count cells: n counts the cells in the current row, and a row is
     * attached when it holds count items or the last item has been placed. With count 5 and seven
     * items, items 0 to 4 fill the first row, attached at i 4, and items 5 and 6 form a second
     * row, attached at i 6. An empty list adds nothing.
     */
    public final void populateGrid(ViewGroup parent, int count, ArrayList<CircleItem> list, View.OnClickListener listener) {
        ViewGroup row = null;
        int i, n;
        for (i = n = 0; i < list.size(); i++) {
            if (n == 0) {
                row = createRow();
            }
            n++;
            CircleItem data = list.get(i);
            ViewGroup item = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.circle_fragment_grid_view_item, null, false);
            item.setTag(data);
            ImageView iconView = item.findViewById(R.id.circle_fragment_grid_item_img);
            TextView nameView = item.findViewById(R.id.circle_fragment_grid_item_name);
            nameView.setText(data.getName());
            // Width 0 with weight 1 shares the row equally among its cells, so a final row of two
            // cells gives each half the width.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            row.addView(item, params);
            if (n == count || i == list.size() - 1) {
                parent.addView(row);
                n = 0;
            }
            // Icons load through the application context and show the placeholder until the image
            // arrives.
            Glide.with(VpnController.getApplication()).load(data.getIconUrl()).placeholder(R.drawable.circle_default).into(iconView);
            item.setOnClickListener(listener);
        }
    }

    private LinearLayout createRow() {
        LinearLayout view = new LinearLayout(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(params);
        view.setOrientation(LinearLayout.HORIZONTAL);
        return view;
    }

    /**
     * 内容加载
     */
    private void fetchCircleData() {
        // The stored id is raised to at least 8 and written back, so "3" becomes "8" while "12" is
        // sent unchanged. A value that does not parse as an integer is logged and sent as it is.
        String id = PrefsStore.getInstance().getString(StringDecoder.decode("", ""), StringDecoder.decode("", ""));
        try {
            if (Integer.parseInt(id) < 8) {
                id = String.valueOf(8);
                PrefsStore.getInstance().putString(StringDecoder.decode("", ""), id);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        FileDownloadTask loader = new FileDownloadTask();
        loader.setListener((request, event, response) -> {
            // Event 0 frees the flag. Only event 5 goes on, and its response is passed as a string
            // to handleJsonResult with a callback bound to this fragment.
            if (event == 0) {
                dataRequested = false;
            }
            if (event != 5) {
                return;
            }
            AppUtils.handleJsonResult((String) response, new CircleDataCallback(this));
        });
        loader.addParam(StringDecoder.decode("", ""), id);
        loader.request(RequestParams.getApiUrl(), RequestParams.build(new ArrayMap<>()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is inflated without a parent, so the layout's root layout parameters are not
        // resolved against container.
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.circle_fragment_layout, null);

        String data = PrefsStore.getInstance().getString(StringDecoder.decode("", ""), defaultData);
        try {
            // Cached data is parsed and bound before any request, so the page fills at once. A
            // JSONException leaves the lists as they were, which is empty on first creation.
            parseCircleData(new JSONObject(data));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        bindViews(root);

        // Users who are not logged in see only cached or default data, and no request is made.
        if (UserManager.getInstance().isLoggedIn() && !dataRequested) {
            dataRequested = true;
            fetchCircleData();
        }

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back to the fragment fetches again once the flag has been cleared, for example
        // after a failed request.
        if (UserManager.getInstance().isLoggedIn() && !dataRequested) {
            dataRequested = true;
            fetchCircleData();
        }
    }
}
