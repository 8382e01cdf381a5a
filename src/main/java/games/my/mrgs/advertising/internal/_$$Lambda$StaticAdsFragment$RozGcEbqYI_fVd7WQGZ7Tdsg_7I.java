package games.my.mrgs.advertising.internal;

import android.view.View;
import android.view.WindowInsets;

/**
 * Hands inset changes to the fragment's image-view positioning handler and returns the insets
 * untouched, so they remain unconsumed.
 */
public final class _$$Lambda$StaticAdsFragment$RozGcEbqYI_fVd7WQGZ7Tdsg_7I implements View.OnApplyWindowInsetsListener {
    public final StaticAdsFragment f$0;

    public _$$Lambda$StaticAdsFragment$RozGcEbqYI_fVd7WQGZ7Tdsg_7I(StaticAdsFragment staticAdsFragment) {
        this.f$0 = staticAdsFragment;
    }

    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        this.f$0._lambda$positionImageView$4$StaticAdsFragment(view, windowInsets);
        return windowInsets;
    }
}
