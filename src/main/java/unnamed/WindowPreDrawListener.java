/*
 * On the overlay window's first pre-draw, unregisters itself and after 600 ms runs
 * ScrollRestoreRunnable, which re-enables container scrolling and moves the fragment back;
 * returning false skips that frame.
 */
package unnamed;

import android.view.ViewTreeObserver;

import com.drarobex.main.cover.FragmentWindowWrapView;

public class WindowPreDrawListener implements ViewTreeObserver.OnPreDrawListener {

    public final CoverFragmentManager manager;
    public final FragmentWindowWrapView window;

    public WindowPreDrawListener(CoverFragmentManager manager, FragmentWindowWrapView window) {
        this.manager = manager;
        this.window = window;
    }

    @Override
    public boolean onPreDraw() {
        window.setOnPreDrawListener(null);
        CoverFragmentManager.getUiHandler(manager).postDelayed(new ScrollRestoreRunnable(this), 600);
        return false;
    }
}
