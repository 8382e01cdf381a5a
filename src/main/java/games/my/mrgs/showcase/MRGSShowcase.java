/*
 * Defines the public showcase API as an abstract, lazily created singleton. getInstance builds one
 * MRGSShowcaseImpl from the application context on first use. Callers then register listeners and
 * show, check or clear content through the abstract methods.
 */
package games.my.mrgs.showcase;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGService;
import games.my.mrgs.showcase.internal.MRGSShowcaseImpl;

public abstract class MRGSShowcase {

    public static final String TAG = MRGSShowcase.class.getSimpleName();

    public interface OnNewContentListener {
        void onNewContent(int type);
    }

    public interface OnShowListener {
        void onShowFinished();
    }

    /**
     * volatile makes a fully constructed instance visible to threads that read it outside the
     * lock.
     */
    private static volatile MRGSShowcase instance;

    @NonNull
    public static MRGSShowcase getInstance() {
        if (instance == null) {
            synchronized (MRGSShowcase.class) {
                // The second check inside the lock stops two threads that both saw null from each
                // creating an instance.
                if (instance == null) {
                    // MRGService.getAppContext must already return a usable context on the first
                    // call.
                    instance = new MRGSShowcaseImpl(MRGService.getAppContext());
                }
            }
        }

        return instance;
    }

    public abstract void setNewContentListener(OnNewContentListener listener);

    public abstract void setShowListener(OnShowListener listener);

    public abstract boolean canShowContent();

    public abstract void showContent();

    public abstract void clearCache();

    public abstract void clearLoadedData();
}
