package games.my.mrgs.advertising.internal;

import android.view.View;
import android.view.WindowInsets;

/**
 * Forwards inset changes to the fragment's close-button handler and returns the insets unchanged,
 * so they stay unconsumed.
 */
public final class _$$Lambda$PlayableAdsFragment$7Ri_vlIun9d1Pmtxhtb0lpJUxbA implements View.OnApplyWindowInsetsListener {
    public final PlayableAdsFragment f$0;

    public _$$Lambda$PlayableAdsFragment$7Ri_vlIun9d1Pmtxhtb0lpJUxbA(PlayableAdsFragment playableAdsFragment) {
        this.f$0 = playableAdsFragment;
    }

    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        this.f$0._lambda$setupCloseButton$2$PlayableAdsFragment(view, windowInsets);
        return windowInsets;
    }
}
