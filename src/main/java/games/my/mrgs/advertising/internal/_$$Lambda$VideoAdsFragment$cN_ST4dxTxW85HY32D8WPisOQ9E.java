package games.my.mrgs.advertising.internal;

import android.view.View;
import android.view.WindowInsets;

/**
 * Forwards inset changes to the video fragment's mute-button handler and returns the insets
 * unchanged, so nothing consumes them.
 */
public final class _$$Lambda$VideoAdsFragment$cN_ST4dxTxW85HY32D8WPisOQ9E implements View.OnApplyWindowInsetsListener {
    public final VideoAdsFragment f$0;

    public _$$Lambda$VideoAdsFragment$cN_ST4dxTxW85HY32D8WPisOQ9E(VideoAdsFragment videoAdsFragment) {
        this.f$0 = videoAdsFragment;
    }

    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        this.f$0._lambda$setupMuteButton$6$VideoAdsFragment(view, windowInsets);
        return windowInsets;
    }
}
