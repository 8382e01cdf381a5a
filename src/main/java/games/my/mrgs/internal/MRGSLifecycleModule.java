/*
 * Gives modules empty default lifecycle hooks, so a subclass overrides only the ones it needs.
 * MRGServiceImpl calls onAppStart just before onStart for the first activity started after none
 * were running.
 */
package games.my.mrgs.internal;

import android.app.Activity;

import androidx.annotation.NonNull;

/**
 * A module that hears the application's lifecycle: onAppStart when the application comes to the
 * foreground, then onStart and onStop for each activity.
 */
public abstract class MRGSLifecycleModule implements MRGSModule {
    public void onAppStart(@NonNull Activity activity) {
    }

    public void onStart(@NonNull Activity activity) {
    }

    public void onStop(@NonNull Activity activity) {
    }
}
