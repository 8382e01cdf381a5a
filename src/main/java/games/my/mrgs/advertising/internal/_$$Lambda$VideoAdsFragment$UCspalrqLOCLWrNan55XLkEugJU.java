package games.my.mrgs.advertising.internal;

import android.view.View;
import android.view.WindowInsets;

/**
 * Forwards inset changes to this video fragment's close-button handler and returns the same
 * insets, leaving them unconsumed.
 */
public final class _$$Lambda$VideoAdsFragment$UCspalrqLOCLWrNan55XLkEugJU implements View.OnApplyWindowInsetsListener {
    public final VideoAdsFragment f$0;

    public _$$Lambda$VideoAdsFragment$UCspalrqLOCLWrNan55XLkEugJU(VideoAdsFragment videoAdsFragment) {
        this.f$0 = videoAdsFragment;
    }

    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        this.f$0._lambda$setupCloseButton$3$VideoAdsFragment(view, windowInsets);
        return windowInsets;
    }
}
