/*
 * Keeps a stack of weak references to activities, pushing each one as it is created and removing
 * one as an activity is destroyed, driven by lifecycle callbacks that register() attaches to an
 * application. Nothing is tracked until register is called with a non-null application. Push and
 * remove both synchronize on the tracker, so callbacks arriving on different threads take turns
 * over the stack.
 */
package app.activity;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.Stack;

public class ActivityTracker {
    /**
     * The newest created activity sits at the top, the end of the stack; weak references let an
     * activity be collected even while its entry remains.
     */
    private final Stack<WeakReference<Activity>> activityStack = new Stack<>();
    
    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            pushActivity(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Not used
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Not used
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // Not used
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Not used
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            // Not used
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            removeActivity(activity);
        }
    };

    private synchronized void pushActivity(Activity activity) {
        if (activity == null) return;
        activityStack.push(new WeakReference<>(activity));
    }

    private synchronized void removeActivity(Activity activity) {
        if (activity == null) return;
        
        // Scans from the top down and removes only the first entry whose activity has the same
        // simple class name, so with two live instances of one class the more recently created one
        // is removed, whichever instance was passed in.
        for (int i = activityStack.size() - 1; i >= 0; i--) {
            try {
                WeakReference<Activity> ref = activityStack.get(i);
                if (ref != null) {
                    Activity element = ref.get();
                    // Entries whose activity has already been collected are skipped and stay in
                    // the stack.
                    if (element != null && 
                        element.getClass().getSimpleName().equals(activity.getClass().getSimpleName())) {
                        activityStack.remove(i);
                        break;
                    }
                }
            } catch (Exception e) {
                // Ignore any potential exceptions
            }
        }
    }

    public void register(Application application) {
        if (application != null) {
            application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
        }
    }
}
