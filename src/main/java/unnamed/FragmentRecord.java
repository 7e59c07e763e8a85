package unnamed;

import android.os.Bundle;

import com.drarobex.main.fragment.BaseFragment;

/** One entry of a CoverFragmentManager's stack: the fragment, or what is needed to make it again. */
public class FragmentRecord {
    public BaseFragment fragment;
    private final Class fragmentClass;
    private final String className;
    private Bundle arguments;
    private Bundle savedState;

    public FragmentRecord(BaseFragment fragment) {
        this.fragment = fragment;
        this.fragmentClass = fragment.getClass();
        this.className = fragmentClass.getName();
        this.arguments = fragment.getArguments();
    }

    public BaseFragment getFragment() {
        return fragment;
    }

    public void setFragment(BaseFragment fragment) {
        this.fragment = fragment;
    }

    public Class getFragmentClass() {
        return fragmentClass;
    }

    public String getClassName() {
        return className;
    }

    public Bundle getArguments() {
        return arguments;
    }

    public Bundle getSavedState() {
        return savedState;
    }

    /** Keeps the fragment's arguments and state while it is covered. */
    public void saveState(BaseFragment fragment) {
        arguments = fragment.getArguments();
        savedState = new Bundle();
        fragment.onSaveInstanceState(savedState);
    }

    /** Drops the instance; the class, arguments and state stay for re-creation. */
    public void release() {
        if (fragment != null && savedState == null) {
            saveState(fragment);
        }
        fragment = null;
    }
}
