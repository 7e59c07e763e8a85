/*
 * Declares what a host of stacked fragments and views exposes: indexed views and fragments, a
 * count, the top fragment, and back and translucency callbacks.
 */
package unnamed;

import android.view.View;

import com.drarobex.main.fragment.BaseFragment;

public interface FragmentHost {

    public boolean hasNoRootContainer();

    public View getViewAt(int index);

    public int getRecordCount();

    public BaseFragment getFragmentAt(int index);

    public BaseFragment getTopFragment();

    public void onViewBack(View view);

    public boolean hasNoWindows();

    void onTranslucencyChanged(boolean translucent);
}
