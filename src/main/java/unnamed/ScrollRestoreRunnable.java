package unnamed;

/**
 * Runnable that re-attaches the fragment window and restores container scroll state.
 */
public class ScrollRestoreRunnable implements Runnable {
    public final WindowPreDrawListener listener;

    public ScrollRestoreRunnable(WindowPreDrawListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        CoverFragmentManager.getContainer(listener.manager).setCanScroll(true);
        CoverFragmentManager.reattachWindowFragment(listener.manager, listener.window);
    }
}
