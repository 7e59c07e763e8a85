/*
 * Compound search box: typing, gaining focus or clicking leads into performSearch, which cancels
 * any pending request, fetches results for the keyword and, on the main thread, fills the shared
 * results list and shows a results panel added to this view's parent. The panel, a FrameLayout
 * holding a non-scrolling RecyclerView, is built once and afterwards only detached and reattached;
 * removeResultView detaches it and restores the collapsed background. The search button and the
 * keyboard's done or next action instead pass the text to openSearchTarget. inMainFragment must be
 * set before the first results arrive, because it picks backgrounds, padding and panel height only
 * when the panel is built.
 */
package com.drarobex.main.View;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.abclvcha.main.R;
import com.drarobex.main.adapter.SearchItemAdapter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.AppUtils;
import unnamed.FileDownloadTask;
import unnamed.RequestParams;
import unnamed.StringDecoder;
import unnamed.VpnController;

public class SearchView extends RelativeLayout {

    /**
     * Container whose background switches between the collapsed and the expanded drawable,
     * depending on whether results are showing.
     */
    public ViewGroup searchGroup;
    /**
     * Null until the first response arrives and reused after that; the panel counts as showing
     * exactly when its getParent() is non-null, which is the test every method here uses.
     */
    public ViewGroup resultContainer;
    public RecyclerView resultList;
    /**
     * The single current request; it is replaced on each search so late callbacks can tell they
     * belong to an older one.
     */
    public FileDownloadTask searchTask;
    public EditText searchEdit;
    /**
     * The same list object is handed to the adapter, so refilling it in place changes what the
     * list shows; entry 0 is always the keyword plus the search_ext string.
     */
    public List results = new CopyOnWriteArrayList<>();
    public boolean inMainFragment;
    /**
     * Filled with 24 entries by every constructor before the layout is inflated.
     */
    public String[] presetTexts;

    public SearchView(Context context) {
        super(context);
        presetTexts = new String[]{StringDecoder.decode("", ""), StringDecoder.decode("", ""),
                StringDecoder.decode("", ""), StringDecoder.decode("", ""),
                StringDecoder.decode("", ""), StringDecoder.decode("", ""),
                StringDecoder.decode("", ""), StringDecoder.decode("", ""),
                StringDecoder.decode("", ""), StringDecoder.decode("", ""),
                StringDecoder.decode("", ""), StringDecoder.decode("", ""),
                StringDecoder.decode("", ""), StringDecoder.decode("", ""),
                StringDecoder.decode("", ""), StringDecoder.decode("", ""),
                StringDecoder.decode("", ""), StringDecoder.decode("", ""),
                StringDecoder.decode("", ""), StringDecoder.decode("", ""),
                StringDecoder.decode("", ""), StringDecoder.decode("", ""),
                StringDecoder.decode("", ""), StringDecoder.decode("", "")};
        // The child views exist only after this call, since initView inflates the layout and binds
        // the listeners.
        initView(context);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        presetTexts = new String[]{StringDecoder.decode("", ""), StringDecoder.decode("", ""),
                StringDecoder.decode("", ""), StringDecoder.decode("", ""),
                StringDecoder.decode("", ""), StringDecoder.decode("", ""),
                StringDecoder.decode("", ""), StringDecoder.decode("", ""),
                StringDecoder.decode("", ""), StringDecoder.decode("", ""),
                StringDecoder.decode("", ""), StringDecoder.decode("", ""),
                StringDecoder.decode("", ""), StringDecoder.decode("", ""),
                StringDecoder.decode("", ""), StringDecoder.decode("", ""),
                StringDecoder.decode("", ""), StringDecoder.decode("", ""),
                StringDecoder.decode("", ""), StringDecoder.decode("", ""),
                StringDecoder.decode("", ""), StringDecoder.decode("", ""),
                StringDecoder.decode("", ""), StringDecoder.decode("", "")};
        initView(context);
    }
    public SearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        presetTexts = new String[]{StringDecoder.decode("", ""), StringDecoder.decode("", ""),
                StringDecoder.decode("", ""), StringDecoder.decode("", ""),
                StringDecoder.decode("", ""), StringDecoder.decode("", ""),
                StringDecoder.decode("", ""), StringDecoder.decode("", ""),
                StringDecoder.decode("", ""), StringDecoder.decode("", ""),
                StringDecoder.decode("", ""), StringDecoder.decode("", ""),
                StringDecoder.decode("", ""), StringDecoder.decode("", ""),
                StringDecoder.decode("", ""), StringDecoder.decode("", ""),
                StringDecoder.decode("", ""), StringDecoder.decode("", ""),
                StringDecoder.decode("", ""), StringDecoder.decode("", ""),
                StringDecoder.decode("", ""), StringDecoder.decode("", ""),
                StringDecoder.decode("", ""), StringDecoder.decode("", "")};
        initView(context);
    }

    /**
     * Inflating with attachToRoot true makes the layout's views children of this RelativeLayout,
     * so bindViews can look them up on this.
     */
    public final void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.search_view_layout, this, true);
        bindViews(this);
    }

    /**
     * Every id looked up here must exist in search_view_layout, or setting a listener on the null
     * result throws.
     */
    public final void bindViews(ViewGroup view) {
        searchGroup = view.findViewById(R.id.search_group);
        searchEdit = view.findViewById(R.id.circle_fragment_search_edit);
        // The context must be an Activity or the cast fails. When the panel is not attached,
        // gaining focus re-runs the search on the current text so the results come back, and a
        // blank text just keeps the panel hidden.
        searchEdit.setOnFocusChangeListener((View v, boolean hasFocus) -> {
            if (hasFocus) {
                Activity activity = (Activity) getContext();
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

                if (resultContainer == null || resultContainer.getParent() == null) {
                    Editable editable = ((EditText) v).getText();
                    if (editable != null) {
                        String content = editable.toString();
                        performSearch(content);
                    }
                }
            }
        });
        // A click anywhere on this view moves focus into the edit box and asks the input method
        // manager to show the keyboard.
        this.setOnClickListener(v -> {
            searchEdit.requestFocus();
            InputMethodManager inputManager = getContext().getSystemService(InputMethodManager.class);
            inputManager.showSoftInput(searchEdit, 0);
        });
        View searchButton = view.findViewById(R.id.circle_search_button);
        // The button opens the typed text directly rather than searching; openSearchTarget ignores
        // blank text.
        searchButton.setOnClickListener(v -> {
            Editable editable = searchEdit.getText();
            if (editable != null) {
                openSearchTarget((Activity) getContext(), editable.toString());
            }
        });
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            // Every edit starts a new search; clearing the text reaches the blank check in
            // performSearch, which hides the panel.
            @Override
            public void afterTextChanged(Editable editable) {
                if (editable != null) {
                    performSearch(editable.toString());
                } else {
                    performSearch(null);
                }
            }
        };
        // Done or next behaves like the search button; returning false leaves the action to the
        // system's default handling as well.
        TextView.OnEditorActionListener listener = (v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                String content = v.getText().toString();
                openSearchTarget((Activity) getContext(), content);
            }
            return false;
        };
        searchEdit.setOnEditorActionListener(listener);
        searchEdit.addTextChangedListener(textWatcher);
    }

    /**
     * The panel is detached from whatever parent holds it but kept with its adapter for reuse; the
     * return value is true only when something was removed.
     */
    public final boolean removeResultView() {
        if (resultContainer != null && resultContainer.getParent() != null) {
            ((ViewGroup) resultContainer.getParent()).removeView(resultContainer);
            searchGroup.setBackgroundResource(R.drawable.circle_fragment_search_background);
            return true;
        }
        return false;
    }

    /**
     * Focus is cleared only when a panel was actually removed, and the result tells the caller
     * whether anything was collapsed.
     */
    public boolean collapseSearch() {
        if (removeResultView()) {
            View focus = ((Activity) getContext()).getCurrentFocus();
            if (focus != null) {
                focus.clearFocus();
            }
            return true;
        }
        return false;
    }

    public void focusEditIfShowing() {
        if (resultContainer != null && resultContainer.getParent() != null) {
            this.searchEdit.requestFocus();
        }
    }

    /**
     * Any earlier request is cancelled first so only one task is live, and a blank or null keyword
     * only hides the panel.
     */
    public final void performSearch(String keyword) {
        if (searchTask != null) {
            searchTask.cancel();
            searchTask = null;
        }
        if (AppUtils.isBlank(keyword)) {
            removeResultView();
            return;
        }
        searchTask = new FileDownloadTask();
        searchTask.setCallback((request, event, content) -> {
            // Only the callback with event code 5 is handled; its content is taken to be the
            // response text.
            if (event == 5) {
                String response = (String) content;
                VpnController.runOnMainThread(() -> {
                    try {
                        // Comparing against the current task drops a response from a search that a
                        // newer call has already replaced.
                        if (searchTask != request) {
                            return;
                        }
                        // For the keyword "cat", results becomes "cat" plus search_ext followed by
                        // the parsed entries.
                        results.clear();
                        results.add(keyword + getContext().getString(R.string.search_ext));
                        results.addAll(VpnController.parseTagAttributes(response));
                        // The panel is built on the first response only, so the adapter's keyword
                        // from construction is later refreshed by showResults.
                        if (resultContainer == null) {
                            resultContainer = new FrameLayout(getContext());
                            // A click on the container itself removes the panel.
                            resultContainer.setOnClickListener(new DismissClickListener(this));
                            resultList = new RecyclerView(getContext());
                            resultList.setLayoutManager(new NonScrollLayoutManager(this, getContext()));
                            if (inMainFragment) {
                                resultList.setBackgroundResource(R.drawable.main_fragment_search_list_background);
                            } else {
                                resultList.setBackgroundResource(R.drawable.circle_fragment_search_list_background);
                            }
                            resultList.setAdapter(new SearchItemAdapter(getContext(), results, keyword));
                            FrameLayout.LayoutParams resultListParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                            resultContainer.addView(resultList, resultListParams);
                            // The side padding uses activity_left_and_right_offset, replaced by
                            // main_left_and_right_offset inside the main fragment.
                            int offset = getContext().getResources().getDimensionPixelSize(R.dimen.activity_left_and_right_offset);
                            if (inMainFragment) {
                                offset = getContext().getResources().getDimensionPixelSize(R.dimen.main_left_and_right_offset);
                            }
                            resultContainer.setPadding(offset, 0, offset, 0);
                        }
                        // Layout params are built only if the container has none; a view keeps its
                        // params after removal, so a reattached panel reuses the first ones.
                        if (resultContainer.getParent() == null) {
                            RelativeLayout.LayoutParams containerParams = (LayoutParams) resultContainer.getLayoutParams();
                            if (containerParams == null) {
                                if (inMainFragment) {
                                    // In the main fragment the height is the grandparent's height
                                    // minus AppUtils.dpToPx(82); elsewhere it is the parent's full
                                    // height. The parent must be a RelativeLayout for the addView
                                    // below.
                                    containerParams = new LayoutParams(LayoutParams.MATCH_PARENT, (((ViewGroup) getParent().getParent()).getHeight() - AppUtils.dpToPx(82)));
                                } else {
                                    containerParams = new LayoutParams(LayoutParams.MATCH_PARENT, (((ViewGroup)getParent()).getHeight()));
                                }
                                // The panel is anchored below circle_fragment_search_group in the
                                // parent, and the negative top margin makes it overlap that view
                                // slightly.
                                containerParams.addRule(RelativeLayout.BELOW, R.id.circle_fragment_search_group);
                                containerParams.topMargin = AppUtils.dpToPx(-1);
                            }
                            ((RelativeLayout)getParent()).addView(resultContainer, containerParams);
                        }
                        showResults(keyword);
                    } catch (Exception e) {
                        // Any failure while building or attaching the panel is only printed and
                        // never reaches the caller.
                        e.printStackTrace();
                    }
                });
            }
        });
        searchTask.setCacheEnabled(false).request(RequestParams.searchUrl + Uri.encode(keyword));

    }

    /**
     * resultList must already exist, so this runs only after the panel was built. It passes the
     * new keyword to the adapter, redraws every row and then switches to the expanded background.
     */
    public final void showResults(String keyword) {
        SearchItemAdapter adapter = (SearchItemAdapter) resultList.getAdapter();
        adapter.setKeyword(keyword);
        adapter.notifyDataSetChanged();
        searchGroup.setBackgroundResource(R.drawable.circle_fragment_search_background_ext);
    }

    public void setInMainFragment(boolean inMainFragment) {
        this.inMainFragment = inMainFragment;
    }

    /**
     * Static entry point used by DismissClickListener; it returns whether a panel was removed.
     */
    public static boolean hideResults(SearchView view) {
        return view.removeResultView();
    }

    public static void performSearch(SearchView view, String keyword) {
        view.performSearch(keyword);
    }

    /**
     * Blank input is ignored. Text with an image suffix is opened in the app, and anything else
     * gets a decoded prefix and is handed to openUriDefault.
     */
    public static void openSearchTarget(Activity activity, String url) {
        if (AppUtils.isBlank(url)) {
            return;
        }
        if (AppUtils.hasImageSuffix(url)) {
            AppUtils.openUriInApp(activity, url, null);
        } else {
            AppUtils.openUriDefault(activity, StringDecoder.decode("", "") + url);
        }
    }

}
