/*
 * Keeps a live stack of the app's activities, fed by the application's lifecycle callbacks once
 * init has registered the single shared instance. Creating or resuming an activity moves it to the
 * top and destroying it removes it, so the top is the most recently created or resumed activity
 * still alive.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Stack;

/** The app's activities, oldest first. */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    private static final ActivityTracker instance = new ActivityTracker();
    private final Stack<Activity> activities = new Stack<>();
    private Application application;

    public static ActivityTracker getInstance() {
        return instance;
    }

    /**
     * Unregisters from any earlier application first, so calling init again never leaves two
     * registrations that would deliver each event twice.
     */
    public synchronized void init(Application application) {
        if (this.application != null) {
            this.application.unregisterActivityLifecycleCallbacks(this);
        }
        this.application = application;
        application.registerActivityLifecycleCallbacks(this);
    }

    /**
     * Returns the live stack itself, not a copy: callers see later changes, and anything they
     * change alters the tracker's own state.
     */
    public Stack<Activity> getActivityStack() {
        return activities;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Removing before pushing keeps each activity in the stack at most once, moved to the top.
        activities.remove(activity);
        activities.push(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        activities.remove(activity);
        activities.push(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
