package games.my.mrgs.advertising.internal;

import android.view.View;
import android.view.WindowInsets;

/**
 * Sends inset changes to the video fragment's other close-button handler, returning the insets as
 * given, so none are consumed.
 */
public final class _$$Lambda$VideoAdsFragment$a2_MpPM_oyIFlKOXGchdXSvdYAU implements View.OnApplyWindowInsetsListener {
    public final VideoAdsFragment f$0;

    public _$$Lambda$VideoAdsFragment$a2_MpPM_oyIFlKOXGchdXSvdYAU(VideoAdsFragment videoAdsFragment) {
        this.f$0 = videoAdsFragment;
    }

    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        this.f$0._lambda$setupCloseButton$2$VideoAdsFragment(view, windowInsets);
        return windowInsets;
    }
}
