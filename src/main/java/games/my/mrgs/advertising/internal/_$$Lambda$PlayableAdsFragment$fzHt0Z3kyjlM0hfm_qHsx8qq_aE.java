package games.my.mrgs.advertising.internal;

import android.view.View;
import android.view.WindowInsets;

/**
 * Passes each inset change to the fragment's other close-button handler, then returns the same
 * insets without consuming them.
 */
public final class _$$Lambda$PlayableAdsFragment$fzHt0Z3kyjlM0hfm_qHsx8qq_aE implements View.OnApplyWindowInsetsListener {
    public final PlayableAdsFragment f$0;

    public _$$Lambda$PlayableAdsFragment$fzHt0Z3kyjlM0hfm_qHsx8qq_aE(PlayableAdsFragment playableAdsFragment) {
        this.f$0 = playableAdsFragment;
    }

    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        this.f$0._lambda$setupCloseButton$3$PlayableAdsFragment(view, windowInsets);
        return windowInsets;
    }
}
