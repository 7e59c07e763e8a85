package unnamed;

import android.view.View;

import com.drarobex.main.fragment.BaseFragment;

public interface FragmentHost {

    public boolean isEmpty();

    public View getViewAt(int i);

    public int getCount();

    public BaseFragment getFragmentAt(int i);

    public BaseFragment getCurrentFragment();

    public void addView(View view);

    public boolean isAttached();

    void setScrollable(boolean scrollable);
}
