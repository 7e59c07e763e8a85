/*
 * Keeps a stack of fragment records and drives their views and lifecycle calls by hand, outside
 * the platform fragment manager. Records are stored bottom-to-top in recordList under stackLock,
 * and most lookups count from the top, so index 0 is the visible fragment. showFragmentAsync
 * pushes a fragment: it shows the view in the main FragmentViewContainer, or first in a separate
 * WindowManager window. WindowPreDrawListener and reattachFromWindow later move that view back
 * into the container and remove the window. popFragmentForView and the remove methods tear
 * fragments down. destroyHiddenFragments detaches views hidden under maxOpaqueCount opaque
 * fragments.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentHostCallback;
import androidx.viewpager.widget.ViewPager;

import com.abclvcha.main.R;
import com.drarobex.main.cover.FragmentViewContainer;
import com.drarobex.main.cover.FragmentWindowWrapView;
import com.drarobex.main.cover.WrapNoSaveStateFrameLayout;
import com.drarobex.main.fragment.BaseFragment;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class CoverFragmentManager implements FragmentHost {

    /**
     * Window animation style that createWindow uses when a fragment reports an enter animation of
     * 0.
     */
    public static int defaultAnimStyle = R.style.coverFragmentAnimation;
    public FragmentViewContainer container;
    public boolean canScroll = true;
    /**
     * Shared by every instance: findTopOpaqueIndex stops counting once this many opaque fragments
     * are found from the top, and anything below them gets detached.
     */
    public static int maxOpaqueCount = 2;
    /**
     * Guards every read and write of recordList through the record helpers; getRecordList itself
     * creates the list without taking the lock.
     */
    public Object stackLock = new Object();
    /**
     * FragmentRecord entries, bottom of the stack at index 0 and the visible fragment at the last
     * index.
     */
    public ArrayList recordList;
    /**
     * When set, the bottom record's view is placed here instead of in the cover container;
     * pushFragmentInto sets it before the first push.
     */
    public ViewGroup rootContainer;
    public Activity activity;
    /**
     * FragmentWindowWrapView overlays in creation order; while any exist, the last one receives
     * newly pushed fragments instead of the main container.
     */
    public ArrayList windowViews;

    /**
     * Static, so the reflective lookup in createWindow runs at most once per process, even if it
     * found nothing.
     */
    public static boolean methodResolved;
    public static Method disallowInterceptMethod;

    public Handler uiHandler;
    public Handler decorHandler;

    /**
     * True while an opaque fragment is animating in its own window; showFragmentAsync ignores
     * animated pushes until reattachFromWindow clears it.
     */
    public boolean animating = false;

    public CoverFragmentManager(Activity activity) {
        this.activity = activity;
        uiHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Walks the view tree depth-first, children last to first, and sets a field on each ViewPager
     * found through AppUtils; a ViewPager's own children are not visited.
     */
    public static void disableViewPagers(View view) {
        if ((view != null) && (AppUtils.isSubclassOf(view.getClass(), ViewGroup.class))) {
            if (AppUtils.isSubclassOf(view.getClass(), ViewPager.class)) {
                AppUtils.setFieldValue(view, StringDecoder.decode("", ""), false);
                return;
            }
            ViewGroup group = (ViewGroup) view;
            for (int i = -1 + group.getChildCount(); ; i--) {
                if (i < 0) return;
                disableViewPagers(group.getChildAt(i));
            }
        }
    }

    public boolean handleKeyEvent(KeyEvent event) {
        // The top fragment is looked up twice, so a stack change between the two calls would
        // dispatch to a different fragment than the one checked.
        return (getTopFragment() != null) && (getTopFragment().dispatchKeyEvent(event));
    }

    public boolean handleTouchEvent(MotionEvent event) {
        return (getTopFragment() != null) && (getTopFragment().dispatchTouchEvent(event));
    }

    public void removeFragment(BaseFragment fragment) {
        removeFragmentInternal(fragment, true);
    }

    /**
     * With checkHierarchy, a fragment whose view sits anywhere under rootContainer is torn down
     * directly, and finishing the activity replaces removal when it is the only record. Any other
     * fragment falls through to the detach path below. Without checkHierarchy, the view is
     * detached and the lifecycle is ended unconditionally.
     */
    public void removeFragmentInternal(final BaseFragment removeFragment, boolean checkHierarchy) {
        View view;
        if (checkHierarchy) {
            view = removeFragment.getView();
            if (getViewDepthUnderRoot(view) > -1) {
                if (getRecordCount() == 1) {
                    removeFragment.getActivity().finish();
                    return;
                }
                ((ViewGroup) view.getParent()).removeView(view);
                removeRecordOf(removeFragment);
                removeFragment.onDestroyView();
                removeFragment.onDestroy();
                removeFragment.onDetach();

                return;
            }
        } else {
            view = removeFragment.getView();
            if (view != null) {
                if (view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
            }
            removeRecordOf(removeFragment);
            removeFragment.onDestroyView();
            removeFragment.onDestroy();
            removeFragment.onDetach();
            return;
        }

        // Reached only when checkHierarchy is true and the view is not under rootContainer;
        // removeViewInLayout avoids an immediate relayout, so requestLayout is issued explicitly
        // on the parent.
        view = removeFragment.getView();
        if (view != null) {
            final ViewParent parent = view.getParent();
            if ((parent != null) && (parent instanceof ViewGroup)) {
                ((ViewGroup) parent).removeViewInLayout(view);
                parent.requestLayout();
            }
        }
        // The lifecycle is ended only for fragments still in the stack, so a second call for the
        // same fragment only detaches its view.
        if (indexOfFragment(removeFragment) > -1) {
            removeRecordOf(removeFragment);
            removeFragment.onDestroyView();
            removeFragment.onDestroy();
            removeFragment.onDetach();
            if (container != null) {
                container.onFragmentRemoved();
            }
        }
    }

    /**
     * Only the visible fragment whose view is a direct child of the container goes through the
     * container's close path; every other case, including a view held in an overlay window, is
     * removed immediately.
     */
    public void popOrRemoveFragment(BaseFragment fragment) {
        View view = fragment.getView();
        if ((container == null) || (view == null) || (container.indexOfChild(view) <= -1)) {
            removeFragment(fragment);
            return;
        } else {
            if (getTopFragment() == fragment) {
                container.closeTopFragment();
                return;
            }
            removeFragment(fragment);
        }
    }

    public Context getContext() {
        return this.activity;
    }

    /**
     * Overlay windows are removed before the records so no window still shows a fragment being
     * destroyed; the records are then popped from the top down, and the first throwable ends the
     * loop and is logged.
     */
    public void destroyAllFragments() {
        removeWindowViews();

        try {
            for (int i = -1 + getRecordList().size(); ; i--) {
                if (i < 0) return;
                BaseFragment fragment = removeRecordAt(i).getFragment();
                if (fragment != null) {
                    fragment.setFinishing(true);
                    fragment.onDestroyView();
                    fragment.onDestroy();
                    fragment.onDetach();
                }
            }
        } catch (Throwable e) {
            DebugLog.log(StringDecoder.decode("", ""), e.getMessage());
        }
    }

    /**
     * The keyboard is hidden first, then the top fragment may consume the press; otherwise the
     * container closes the top fragment. An empty stack returns false so the activity handles back
     * itself.
     */
    public boolean onBackPressed() {
        InputMethodManager inputMethodManager = this.activity.getSystemService(InputMethodManager.class);
        if (inputMethodManager.isActive() && container != null) {
            inputMethodManager.hideSoftInputFromWindow(this.container.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        BaseFragment fragment = getTopFragment();
        if (fragment != null) {
            if (fragment.onBackPressed()) return true;
            if (this.container != null) {
                return this.container.closeTopFragment();
            }
        }
        return false;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (getTopFragment() != null) {
            return getTopFragment().onKeyDown(keyCode, event);
        }
        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (getTopFragment() != null) {
            return getTopFragment().onKeyUp(keyCode, event);
        }
        return false;
    }

    public void onPause() {
        Fragment fragment = getTopFragment();
        if (fragment != null) {
            fragment.onPause();
        }
    }

    /**
     * Must run before any push that relies on the container, because createWindow and the sizing
     * in createRecordView read its first child. The window background is made transparent so lower
     * content can show through; on API level 28 and below the decor view background is cleared as
     * well, and a failure there is only logged.
     */
    public void initContainer() {
        activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            try {
                activity.getWindow().getDecorView().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            } catch (Throwable th) {
                DebugLog.log(StringDecoder.decode("", ""), th.getMessage());
            }
        }
        this.container = new FragmentViewContainer(activity);
        this.container.setSwipeBackEnabled(this.canScroll);
        this.container.setOnCoverFragmentStateChange(this);
        this.container.attachToActivity(activity);

        if (decorHandler == null) {
            // Read once from the decor view's parent through AppUtils and kept for the manager's
            // lifetime.
            decorHandler = (Handler) AppUtils.getFieldValue(activity.getWindow().getDecorView().getParent(), StringDecoder.decode("", ""));
        }
    }

    public void onResume() {
        Fragment fragment = getTopFragment();
        if (fragment != null) {
            fragment.onResume();
        }
    }

    /**
     * Index counts from the top; start and resume run in that order and the keyboard is then
     * hidden against the container's window token.
     */
    public void resumeFragmentAt(int index) {
        BaseFragment fragment = getFragmentAt(index);
        if (fragment != null) {
            fragment.onStart();
            fragment.onResume();
            InputMethodManager inputMethodManager = this.activity.getSystemService(InputMethodManager.class);
            if (inputMethodManager.isActive()) {
                if (this.container != null) {
                    inputMethodManager.hideSoftInputFromWindow(this.container.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        }
    }

    public void onStart() {
        Fragment fragment = getTopFragment();
        if (fragment != null) {
            fragment.onStart();
        }
    }

    public void onStop() {
        Fragment fragment = getTopFragment();
        if (fragment != null) {
            fragment.onStop();
        }
    }

    /**
     * Removes the record and, if it was above the bottom and had a fragment, builds the view of
     * the record beneath it. For example, removing the record at list index 2 builds the one at
     * index 1, which keeps that index after the removal.
     */
    public final void renderPreviousRecord(FragmentRecord record) {
        BaseFragment fragment = record.getFragment();
        int i = this.recordList.indexOf(record);
        if ((removeRecord(record)) && (i > 0) && (fragment != null)) {
            i--;
            record = getRecord(i);
            createRecordView(record);
        }
    }

    /**
     * Only the first record holding this fragment, searched from the bottom, is removed; an
     * unknown fragment leaves the list unchanged.
     */
    public final void removeRecordOf(BaseFragment fragment) {
        synchronized (this.stackLock) {
            int i = getRecordList().size();
            for (int j = 0; j < i; j++) {
                if (getRecord(j).getFragment() == fragment) {
                    removeRecordAt(j);
                    return;
                }
            }
        }
    }

    public final FragmentRecord removeRecordAt(int index) {
        synchronized (this.stackLock) {
            return (FragmentRecord) getRecordList().remove(index);
        }
    }

    public final boolean removeRecord(FragmentRecord record) {
        synchronized (this.stackLock) {
            return getRecordList().remove(record);
        }
    }

    @Override
    public View getViewAt(int index) {
        FragmentRecord record = getRecordFromTop(index);
        if (record == null) {
            return null;
        }
        return createRecordView(record);
    }

    /**
     * Reached from ScrollRestoreRunnable after an overlay window has shown its enter animation.
     * The fragment comes from the window's tag, which is cleared so it is not handed back twice.
     * Its view is moved into the main container, using the in-layout add when no layout is
     * pending, and focus is requested if nothing inside has it.
     */
    public final void reattachFromWindow(final FragmentWindowWrapView wrapView) {
        BaseFragment fragment = (BaseFragment) wrapView.getTag();
        wrapView.setTag(null);
        if (fragment == null) {
            return;
        }
        final View view = fragment.getView();
        if ((this.windowViews != null)
                && (this.windowViews.size() > 0)) {
            this.windowViews.remove(wrapView);
        }
        if ((view != null) && ((view.getParent() instanceof FragmentWindowWrapView))) {
            ((FragmentWindowWrapView) view.getParent()).detachContent();
            if (view.isLayoutRequested()) {
                container.addView(view);
            } else {
                container.addViewInLayout(view, -1, view.getLayoutParams(), true);
            }
            if ((!view.hasFocus()) && (view.findFocus() == null)) {
                view.requestFocus();
            }
            disableViewPagers(view);
        }
        if (getTopFragment() != null) {
            container.setSwipeBackEnabled(true);
        }
        // The window is removed only on the container's next pre-draw, once the moved view is
        // about to be drawn there. Removal waits another 20 ms and, if removeView throws, is
        // retried with removeViewImmediate after 20 ms more; animating is cleared and hidden views
        // are detached in either case.
        this.container.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                getUiHandler(CoverFragmentManager.this).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            wrapView.release();
                            getActivity(CoverFragmentManager.this).getWindowManager().removeView(wrapView);
                        } catch (Throwable t) {
                            getUiHandler(CoverFragmentManager.this).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        wrapView.release();
                                        getActivity(CoverFragmentManager.this).getWindowManager().removeViewImmediate(wrapView);
                                    } catch (Throwable e) {
                                    }
                                }
                            }, 20);
                        }

                        setAnimating(CoverFragmentManager.this, false);
                        destroyHiddenFragments();
                    }
                }, 20);

                // Returning false cancels the current drawing pass; postInvalidateOnAnimation
                // below schedules the next frame.
                return false;
            }
        });
        ViewCompat.postInvalidateOnAnimation(this.container);
    }

    @Override
    public boolean hasNoRootContainer() {
        return rootContainer == null;
    }

    /**
     * Returns an existing fragment's view, or rebuilds the fragment from the record's class,
     * loading it by class name when no class is stored. A failed instantiation drops the record
     * and builds the one beneath it instead. Lifecycle methods are called by hand with the
     * record's saved state. The bottom record inflates into rootContainer when that is set; every
     * other record is wrapped in a WrapNoSaveStateFrameLayout.
     */
    public View createRecordView(final FragmentRecord record) {
        BaseFragment fragment = record.getFragment();
        if (fragment != null) {
            View view = fragment.getView();
            if ((rootContainer != null) && (view != null)
                    && (view.getParent() == null) && (record == getRecordFromBottom(0))) {
                rootContainer.addView(view);
            }
            return view;
        }

        try {
            Class fragmentClass = record.getFragmentClass();
            if (fragmentClass == null) {
                fragmentClass = getContext().getClassLoader().loadClass(record.getClassName());
            }
            fragment = (BaseFragment) fragmentClass.newInstance();
        } catch (Throwable t) {
            DebugLog.log(StringDecoder.decode("", ""), t.getMessage());
            renderPreviousRecord(record);
            return null;
        }

        fragment.attachManager(this);
        fragment.setArguments(record.getArguments());

        // A host callback whose host is null is stored in the fragment through AppUtils before
        // onAttach, so the fragment has a host object without a platform fragment manager.
        FragmentHostCallback callback = new FragmentHostCallback(getContext(), new Handler(), 0) {
            @Override
            public Object onGetHost() {
                return null;
            }
        };
        AppUtils.setFieldValue(fragment, StringDecoder.decode("", ""), callback);
        fragment.onAttach(((Activity) getContext()));

        ViewGroup wrapView;

        fragment.onCreate(record.getSavedState());
        if ((rootContainer != null) && (record == getRecordFromBottom(0))) {
            View view = fragment.onCreateView(fragment.getLayoutInflater(), this.rootContainer, record.getSavedState());

            AppUtils.setFieldValue(fragment, StringDecoder.decode("", ""), view);
            fragment.onViewCreated(view, record.getSavedState());
            fragment.onActivityCreated(record.getSavedState());
            record.setFragment(fragment);

            wrapView = this.rootContainer;
            if (view.getParent() == null) {
                wrapView.addView(view);
            }

        } else {
            wrapView = new WrapNoSaveStateFrameLayout(activity);
            View view = fragment.onCreateView(fragment.getLayoutInflater(), wrapView, record.getSavedState());

            if (view != wrapView) {
                wrapView.addView(view);
            }

            AppUtils.setFieldValue(fragment, StringDecoder.decode("", ""), wrapView);
            fragment.onViewCreated(wrapView, record.getSavedState());
            fragment.onActivityCreated(record.getSavedState());
            record.setFragment(fragment);

            if (fragment.isLightStatusBar()) {
                wrapView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }
        // The new view is measured and laid out at the size of the container's first child, so it
        // has real dimensions before it is first attached. Any failure here, such as a missing
        // container or child, is swallowed and leaves the view unmeasured.
        try {
            View childAt = container.getChildAt(0);
            int specWidth = View.MeasureSpec.makeMeasureSpec(childAt.getMeasuredWidth(), View.MeasureSpec.EXACTLY);
            int specHeight = View.MeasureSpec.makeMeasureSpec(childAt.getMeasuredHeight(), View.MeasureSpec.EXACTLY);
            ViewGroup.LayoutParams lp = wrapView.getLayoutParams();
            if (lp == null)
                lp = new ViewGroup.LayoutParams(childAt.getMeasuredWidth(), childAt.getMeasuredHeight());
            lp.width = childAt.getMeasuredWidth();

            // The bottom record's params ask for MATCH_PARENT height, while the measure call below
            // still uses the exact child height.
            if (this.container != null && record == getRecordFromBottom(0)) {
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                lp.height = childAt.getMeasuredHeight();
            }
            wrapView.setLayoutParams(lp);
            wrapView.measure(specWidth, specHeight);
            wrapView.layout(0, 0, wrapView.getMeasuredWidth(), wrapView.getMeasuredHeight());

        } catch (Throwable e) {
        }

        // The saved Bundle gets the fragment's class loader so that Parcelable values of the
        // fragment's own classes can be unmarshalled during restore.
        if (record.getSavedState() != null) {
            record.getSavedState().setClassLoader(fragment.getClass().getClassLoader());
        }
        fragment.onViewStateRestored(record.getSavedState());
        return wrapView;
    }

    @Override
    public int getRecordCount() {
        return getRecordList().size();
    }

    public ArrayList getRecordList() {
        if (this.recordList == null) {
            this.recordList = new ArrayList();
        }
        return this.recordList;
    }

    public final FragmentRecord getRecord(int index) {
        synchronized (this.stackLock) {
            return (FragmentRecord) getRecordList().get(index);
        }
    }

    /**
     * Converts a top-based index to a list index: with 3 records, index 0 maps to list index 2 and
     * index 2 to list index 0; anything outside 0..size-1 gives null.
     */
    public FragmentRecord getRecordFromTop(int index) {
        synchronized (this.stackLock) {
            int i = getRecordList().size();
            if ((index < 0) || (index >= i)) {
                return null;
            }
            return getRecord(i - index - 1);
        }
    }

    public FragmentRecord getRecordFromBottom(int index) {
        synchronized (this.stackLock) {
            int i = getRecordList().size();
            if ((index < 0) || (index >= i)) {
                return null;
            }
            return getRecord(index);
        }
    }

    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
        if (this.container != null) {
            this.container.setSwipeBackEnabled(this.canScroll);
        }
    }

    @Override
    public void onTranslucencyChanged(boolean translucent) {
        if (translucent) {
            VpnController.pauseWebTimers();
            return;
        }
        VpnController.resumeWebTimers();
    }

    @Override
    public BaseFragment getFragmentAt(int index) {
        synchronized (this.stackLock) {
            int i = getRecordList().size();
            if ((index < 0) || (index >= i)) {
                return null;
            }
            return getRecord(i - index - 1).getFragment();
        }

    }

    public void pushFragment(BaseFragment fragment) {
        pushFragmentInternal(fragment, true, false);
    }

    @Override
    public BaseFragment getTopFragment() {
        return getFragmentAt(0);
    }

    /**
     * Must precede the first push for that push to place the fragment in root rather than in the
     * container.
     */
    public void pushFragmentInto(BaseFragment fragment, ViewGroup root) {
        this.rootContainer = root;
        pushFragment(fragment);
    }

    @Override
    public void onViewBack(View view) {
        int count = popFragmentForView(view);
        if (count == 0) {

            InputMethodManager inputMethodManager = this.activity.getSystemService(InputMethodManager.class);
            if ((inputMethodManager.isActive()) && (this.container != null)) {
                inputMethodManager.hideSoftInputFromWindow(this.container.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }

            resumeFragmentAt(count);
        }
        if (getRecordCount() == 0) {
            if (rootContainer != null || (rootContainer == null && count < 0)) {
                activity.finish();
                activity.overridePendingTransition(0, 0);
            }
        }
    }


    @Override
    public boolean hasNoWindows() {
        return windowViews == null || windowViews.size() == 0;
    }

    /**
     * Here animate only picks between the window or view animation and no animation; animation is
     * always allowed, so the push is dropped while another window animation runs.
     */
    public void pushFragmentWithAnimation(boolean animate, BaseFragment fragment) {
        showFragmentAsync(animate, fragment, true, false);
    }

    /**
     * Always allows the window path; animate decides whether the push waits on a running window
     * animation and whether it animates.
     */
    public final void pushFragmentInternal(BaseFragment fragment, boolean animate, boolean needFastAnimate) {
        showFragmentAsync(true, fragment, animate, needFastAnimate);
    }

    /**
     * Static accessors through which the anonymous classes here and WindowPreDrawListener or
     * ScrollRestoreRunnable reach the manager's fields and private steps.
     */
    public static Activity getActivity(CoverFragmentManager manager) {
        return manager.activity;
    }

    public static boolean isAnimating(CoverFragmentManager manager) {
        return manager.animating;
    }

    public static boolean setAnimating(CoverFragmentManager manager, boolean animating) {
        return manager.animating = animating;
    }

    public static ViewGroup getRootContainer(CoverFragmentManager manager) {
        return manager.rootContainer;
    }

    public static ViewGroup setRootContainer(CoverFragmentManager manager, ViewGroup viewGroup) {
        return manager.rootContainer = viewGroup;
    }

    public static void pushRecord(CoverFragmentManager manager, FragmentRecord fragRecord) {
        manager.addRecord(fragRecord);
    }

    public static ViewGroup createWindowFor(CoverFragmentManager manager, int animStyle) {
        return manager.createWindow(animStyle);
    }

    public static FragmentViewContainer getContainer(CoverFragmentManager manager) {
        return manager.container;
    }

    public static ArrayList getWindowViews(CoverFragmentManager manager) {
        return manager.windowViews;
    }

    public static Handler getUiHandler(CoverFragmentManager manager) {
        return manager.uiHandler;
    }

    public static void reattachWindowFragment(CoverFragmentManager manager, FragmentWindowWrapView wrapView) {
        manager.reattachFromWindow(wrapView);
    }

    /**
     * Runs on the main thread through VpnController. When animate2 is set and a window animation
     * is already running, the push is dropped entirely. The first fragment with a rootContainer
     * goes into rootContainer. An opaque fragment with both flags set gets its own overlay window.
     * Otherwise the fragment goes into the newest overlay window, if any, or else into the main
     * container with a view animation. The previous top is then stopped and the new top resumed.
     */
    public final void showFragmentAsync(final boolean animate, final BaseFragment targetFragment, final boolean animate2, final boolean needFastAnimate) {
        VpnController.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (targetFragment == null) {
                    return;
                }
                targetFragment.attachManager(CoverFragmentManager.this);

                FragmentHostCallback callback = new FragmentHostCallback(getContext(), new Handler(), 0) {
                    @Override
                    public Object onGetHost() {
                        return null;
                    }
                };
                // The same null-host callback as in createRecordView, stored before onAttach for
                // the same reason.
                AppUtils.setFieldValue(targetFragment, StringDecoder.decode("", ""), callback);
                targetFragment.onAttach(getActivity(CoverFragmentManager.this));

                if (!isAnimating(CoverFragmentManager.this) || !animate2) {

                    if (getRootContainer(CoverFragmentManager.this) != null && getRecordCount() == 0) {
                        View view = targetFragment.onCreateView(targetFragment.getLayoutInflater(), getRootContainer(CoverFragmentManager.this), null);
                        if (view == null) {
                            setRootContainer(CoverFragmentManager.this, null);
                            setAnimating(CoverFragmentManager.this, false);
                            return;
                        }

                        // A detached view is wrapped and added to rootContainer; a view already
                        // attached somewhere makes rootContainer point at rootContainer's own
                        // parent instead.
                        if (view.getParent() == null) {
                            view = WrapNoSaveStateFrameLayout.wrap(view);
                            getRootContainer(CoverFragmentManager.this).addView(view);
                        } else {
                            setRootContainer(CoverFragmentManager.this, (ViewGroup) getRootContainer(CoverFragmentManager.this).getParent());
                        }
                        AppUtils.setFieldValue(targetFragment, StringDecoder.decode("", ""), view);

                        targetFragment.onViewCreated(view, null);
                        targetFragment.onActivityCreated(null);
                        pushRecord(CoverFragmentManager.this, new FragmentRecord(targetFragment));
                        destroyHiddenFragments();
                    } else {
                        ViewGroup container;
                        boolean isAnimate;

                        // Opaque fragments are shown in their own window while animating in
                        if (animate && animate2 && targetFragment.isOpaque()) {
                            // Set before createWindow, so a second animated push arriving
                            // meanwhile is dropped; cleared on any failure here and later by
                            // reattachFromWindow.
                            setAnimating(CoverFragmentManager.this, true);
                            try {
                                int animStyle = targetFragment.getEnterAnimation(true);
                                container = createWindowFor(CoverFragmentManager.this, animStyle);
                                container.setTag(targetFragment);
                            } catch (Exception e) {
                                setAnimating(CoverFragmentManager.this, false);
                                DebugLog.log(StringDecoder.decode("", ""), e.getMessage());
                                return;
                            }
                            // The window's own animation style plays the transition, so no view
                            // animation is started on the layout.
                            isAnimate = false;
                        } else {
                            container = getContainer(CoverFragmentManager.this);
                            if (getWindowViews(CoverFragmentManager.this) != null && getWindowViews(CoverFragmentManager.this).size() > 0) {
                                // While overlay windows exist, the fragment joins the newest one
                                // and is stored as its tag, so reattachFromWindow moves this
                                // fragment's view into the container.
                                container = (ViewGroup) getWindowViews(CoverFragmentManager.this).get(getWindowViews(CoverFragmentManager.this).size() - 1);
                                container.setTag(targetFragment);
                                isAnimate = false;
                            } else {
                                isAnimate = animate;
                            }
                        }

                        final WrapNoSaveStateFrameLayout layout = new WrapNoSaveStateFrameLayout(getActivity(CoverFragmentManager.this));

                        final View view = targetFragment.onCreateView(targetFragment.getLayoutInflater(), layout, null);
                        if (view == null) {
                            setAnimating(CoverFragmentManager.this, false);
                            return;
                        }

                        if (view.getParent() == null) layout.addView(view);

                        AppUtils.setFieldValue(targetFragment, StringDecoder.decode("", ""), layout);

                        if ((container != null) && (layout.getParent() == null)) {
                            container.addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                            if (isAnimate) {
                                try {
                                    int animStyle2 = targetFragment.getEnterAnimation(true);
                                    // An enter animation of 0 falls back to the default push
                                    // animation; a negative value skips animation, and a failed
                                    // load also uses the default.
                                    if (animStyle2 == 0) animStyle2 = R.anim.loop_push_left_in;
                                    if (animStyle2 > 0) {
                                        Animation animation;
                                        try {
                                            animation = AnimationUtils.loadAnimation(getActivity(CoverFragmentManager.this), animStyle2);
                                        } catch (Throwable t) {
                                            animation = AnimationUtils.loadAnimation(getActivity(CoverFragmentManager.this), R.anim.loop_push_left_in);
                                        }
                                        animation.setAnimationListener(new Animation.AnimationListener() {
                                            @Override
                                            public void onAnimationEnd(Animation endedAnimation) {
                                                getUiHandler(CoverFragmentManager.this).post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Posted rather than run inside the callback, so
                                                        // views are detached after the animation pass
                                                        // finishes and swipe-back follows the new top
                                                        // fragment's setting.
                                                        destroyHiddenFragments();
                                                        if (getTopFragment() != null) {
                                                            getContainer(CoverFragmentManager.this).setSwipeBackEnabled(getTopFragment().isSwipeBackEnabled());
                                                        }
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onAnimationRepeat(Animation repeatedAnimation) {
                                            }

                                            @Override
                                            public void onAnimationStart(Animation startedAnimation) {
                                            }
                                        });

                                        layout.startAnimation(animation);
                                    }
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }
                            }
                        }
                        targetFragment.onViewCreated(layout, null);
                        targetFragment.onActivityCreated(null);
                        pushRecord(CoverFragmentManager.this, new FragmentRecord(targetFragment));
                    }
                    // Index 1 is the fragment just covered: it is paused, stopped and its state
                    // saved into its record, then the new top at index 0 is started and resumed.
                    stopRecordAt(1);

                    resumeFragmentAt(0);

                    return;
                }
            }
        });
    }

    /**
     * Top-based index; a missing record or released fragment is skipped, so a push onto an empty
     * stack stops nothing.
     */
    public void stopRecordAt(int index) {
        FragmentRecord record = getRecordFromTop(index);
        if ((record == null) || (record.getFragment() == null)) {
            return;
        }
        record.getFragment().onPause();
        record.getFragment().onStop();
        record.saveState(record.getFragment());
    }

    public final void addRecord(FragmentRecord record) {
        synchronized (this.stackLock) {
            getRecordList().add(record);
        }
    }

    /**
     * Creates an application-level overlay window that cannot take focus and draws translucently.
     * Its animation style comes from animStyle, or defaultAnimStyle when that is 0. It is placed
     * over the container's first child when that child has a non-zero size; otherwise the window
     * keeps default size and position. Container scrolling is turned off until
     * ScrollRestoreRunnable re-enables it.
     */
    public final ViewGroup createWindow(int animStyle) {
        final FragmentWindowWrapView windowView = new FragmentWindowWrapView(this.activity);
        final WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();

        if (container != null) {
            container.setCanScroll(false);
        }

        windowParams.flags = WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                | WindowManager.LayoutParams.FLAG_SPLIT_TOUCH | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;

        if (animStyle == 0) {
            windowParams.windowAnimations = defaultAnimStyle;
        } else {
            windowParams.windowAnimations = animStyle;
        }
        windowParams.format = PixelFormat.TRANSLUCENT;
        if ((container.getChildAt(0).getHeight() != 0) && (container.getChildAt(0).getWidth() != 0)) {
            windowParams.height = container.getChildAt(0).getHeight();
            windowParams.width = container.getChildAt(0).getWidth();
            int[] location = new int[2];
            container.getChildAt(0).getLocationInWindow(location);
            windowParams.x = location[0];
            windowParams.y = location[1];
        }

        // With LEFT|TOP gravity, x and y act as offsets from the top-left corner, so the window
        // lines up with the child's location in the activity window.
        windowParams.gravity = Gravity.LEFT | Gravity.TOP;

        try {
            activity.getWindowManager().addView(windowView, windowParams);
        } catch (Exception e) {
            try {
                container.setCanScroll(true);
                windowView.release();
                activity.getWindowManager().removeView(windowView);
                windowView.removeAllViews();

            } catch (Throwable t) {
                t.printStackTrace();
            }
            throw e;
        }
        if (windowViews == null) windowViews = new ArrayList();
        windowViews.add(windowView);

        // The method on the window's parent is looked up once and cached
        if (!methodResolved) {
            disallowInterceptMethod =
                    AppUtils.findMethod(windowView.getParent().getClass(),
                            StringDecoder.decode("", ""), boolean.class);
            methodResolved = true;
        }
        if (disallowInterceptMethod != null) {
            try {
                // Invoked with true on the window's parent for every new window; lookup misses
                // leave the method null and the step is skipped.
                disallowInterceptMethod.invoke(windowView.getParent(), true);
            } catch (IllegalAccessException e) {
                DebugLog.log(StringDecoder.decode("", ""), e.getMessage());
            } catch (InvocationTargetException e) {
                DebugLog.log(StringDecoder.decode("", ""), e.getMessage());
            }
        }

        // Starts the hand-back chain: first pre-draw, then 600 ms delay, then reattachFromWindow,
        // then window removal.
        windowView.setOnPreDrawListener(new WindowPreDrawListener(this, windowView));
        return windowView;
    }

    // Detaches the views of the fragments below the ones that stay visible
    public void destroyHiddenFragments() {
        try {
            // Example, bottom to top X opaque, A opaque, B, C opaque, D, with maxOpaqueCount 2:
            // findTopOpaqueIndex returns 4, and since 5 records exceed 4, only bottom index 0 (X)
            // is detached. The loop walks bottom indices from recordCount-1-topIndex down to 0.
            // Fragments that report isReleasable also have their record released.
            int topIndex = findTopOpaqueIndex();
            if (getRecordCount() > topIndex) {
                for (int i = getRecordCount() - 1 - topIndex; ; i--) {
                    if (i < 0) return;
                    FragmentRecord record = getRecordFromBottom(i);

                    if (record == null) {
                        continue;
                    }

                    Fragment fragment = record.fragment;
                    if (fragment != null) {
                        if (fragment.getView() != null) {
                            if (fragment.getView().getParent() != null)
                                ((ViewGroup) fragment.getView().getParent()).removeView(fragment.getView());
                        }
                        if (record.fragment.isReleasable())
                            record.release();
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    // Builds views from the top down until maxOpaqueCount opaque fragments are reached
    public final int findTopOpaqueIndex() {
        int i = 0;
        int recordCount = getRecordCount();
        int count = 0;
        FragmentRecord record;
        while (i < recordCount) {
            record = getRecordFromTop(i);
            createRecordView(record);
            if (record.getFragment().isOpaque()) {
                count++;
                if (count == maxOpaqueCount) {
                    i++;
                    break;
                }
            }
            i++;
        }
        return i;
    }

    /**
     * Searches from the top for the fragment whose view is the given view or lies inside it when
     * the given view is a ViewGroup. That fragment is fully torn down and the view below is
     * rebuilt. Returns its top-based index, or -1 when none matched, after refreshing visible
     * views and swipe-back for the new top.
     */
    public final int popFragmentForView(View view) {
        int i;
        FragmentRecord record;
        for (i = 0; ; i++) {
            if (i >= getRecordList().size()) {
                i = -1;
                break;
            }
            record = getRecordFromTop(i);
            if (record != null) {
                BaseFragment target = record.getFragment();
                if ((target == null) || ((target.getView() != view) && (!(view instanceof ViewGroup) || (!AppUtils.containsView((ViewGroup) view, target.getView()))))) {
                    continue;
                }
                record.getFragment().setFinishing(true);
                record.getFragment().onPause();
                record.getFragment().onStop();
                record.getFragment().onDestroyView();
                record.getFragment().onDestroy();
                record.getFragment().onDetach();
                renderPreviousRecord(record);
                break;
            }
        }

        findTopOpaqueIndex();

        if (container != null) {
            if (getTopFragment() != null) {
                // The bottom fragment in rootContainer swipes back only when both the manager-wide
                // canScroll and the fragment allow it.
                if (getRecordCount() == 1 && rootContainer != null) {
                    container.setSwipeBackEnabled(canScroll & getTopFragment().isSwipeBackEnabled());
                } else {
                    container.setSwipeBackEnabled(getTopFragment().isSwipeBackEnabled());
                }
            } else {
                container.setSwipeBackEnabled(this.canScroll);
            }
        }
        return i;
    }


    /**
     * Failures removing individual windows are ignored so every window is attempted; the list is
     * cleared afterwards regardless.
     */
    public final void removeWindowViews() {
        if (windowViews != null) {
            for (Object windowView : windowViews) {
                try {
                    ((FragmentWindowWrapView) windowView).release();
                    this.activity.getWindowManager().removeView((View) windowView);
                } catch (Throwable t) {
                }
            }
            windowViews.clear();
        }
    }


    /**
     * Returns 0 when rootContainer is any ancestor of the view and -1 otherwise, including when
     * the walk reaches a parent that is not a View; no other value is produced.
     */
    public final int getViewDepthUnderRoot(View view) {
        if (this.rootContainer == null || view == null) return -1;

        while (true) {
            if (view.getParent() == null) {
                return -1;
            }
            if (view.getParent() == this.rootContainer) {
                return 0;
            }

            if (!(view.getParent() instanceof View))
                break;

            view = (View) view.getParent();
        }

        return -1;
    }


    /**
     * Unlike the top-based getters, the result is a bottom-based list index, or -1 when the
     * fragment is not stacked.
     */
    public int indexOfFragment(BaseFragment fragment) {
        synchronized (this.stackLock) {
            int size = this.getRecordList().size();
            for (int index = 0; index < size; ++index) {
                if (this.getRecord(index).fragment == fragment) {
                    return index;
                }
            }
        }
        return -1;
    }

}
