package games.my.mrgs.advertising.internal;

import android.view.View;
import android.view.WindowInsets;

/**
 * Routes inset changes to the fragment's image-container handler and returns the insets unchanged,
 * without consuming them here.
 */
public final class _$$Lambda$StaticAdsFragment$bagByg4CMBXl8v4oY6_u5X8hYyU implements View.OnApplyWindowInsetsListener {
    public final StaticAdsFragment f$0;

    public _$$Lambda$StaticAdsFragment$bagByg4CMBXl8v4oY6_u5X8hYyU(StaticAdsFragment staticAdsFragment) {
        this.f$0 = staticAdsFragment;
    }

    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        this.f$0._lambda$setupImageContainer$3$StaticAdsFragment(view, windowInsets);
        return windowInsets;
    }
}
