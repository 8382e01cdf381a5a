/*
 * Base fragment whose default leaves back presses to the activity.
 */
package games.my.mrgs.support.internal.ui;

import android.app.Fragment;

public abstract class BaseFragment extends Fragment {

    /**
     * Called by the host activity on a back press; true when the fragment handled it.
     */
    public boolean onBackPressed() {
        return false;
    }
}
