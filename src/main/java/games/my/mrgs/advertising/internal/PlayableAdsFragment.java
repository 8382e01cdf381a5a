/*
 * Shows a playable ad in a full-screen, non-translucent dialog: a WebView loads a local file, with
 * a close button, a progress bar beside it, a loading spinner and a background image around it.
 * The fragment only builds and exposes views; it forwards lifecycle, back-press and close clicks
 * to PlayableAdsController, which calls back into the public show, hide and set methods. The
 * controller is created in onCreate and must exist before onCreateDialog and onCreateView, since
 * both use it.
 */
package games.my.mrgs.advertising.internal;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import games.my.mrgs.advertising.R;
import games.my.mrgs.advertising.internal.controllers.PlayableAdsController;

public class PlayableAdsFragment extends AdsBaseFragment {
    /**
     * Built from the fragment arguments with a reference back to this fragment, so it can drive
     * the view methods below.
     */
    private PlayableAdsController controller;
    private WebView webView;
    private ImageView backgroundImage;
    private TextView closeButton;
    private ProgressBar progressBar;
    private ProgressBar closeProgress;

    public static PlayableAdsFragment newFragmentInstance() {
        return new PlayableAdsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        controller = new PlayableAdsController(this, bundle);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Overriding onBackPressed routes the back key to the controller instead of the dialog's
        // default cancel, so whether back closes the ad is decided there.
        return new Dialog(getActivity(), R.style.NotTranslucentTheme) {
            @Override
            public void onBackPressed() {
                controller.onBackPressed();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = setupView(inflater, container);
        // The view fields are assigned in setupView first, so the controller may already call
        // setters such as setCloseButtonText from onViewCreated.
        controller.onViewCreated();
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        controller.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        controller.onResume();
    }

    private View setupView(LayoutInflater inflater, ViewGroup container) {
        // attachToRoot is false because the fragment returns the view and the framework attaches
        // it.
        View root = inflater.inflate(R.layout.playable_ads, container, false);
        webView = root.findViewById(R.id.webview);
        backgroundImage = root.findViewById(R.id.image);
        closeButton = root.findViewById(R.id.close_button);
        progressBar = root.findViewById(R.id.progress_bar);
        closeProgress = root.findViewById(R.id.close_progress);

        setupWebView(webView);
        setupCloseButton(closeButton, closeProgress);

        // hasFocus is ignored, so the immersive flags are set again on every focus change, whether
        // focus is gained or lost.
        root.getViewTreeObserver()
            .addOnWindowFocusChangeListener(hasFocus -> setFullScreenMode());

        return root;
    }

    private void setupCloseButton(TextView closeButton, ProgressBar closeProgress) {
        // The button starts with the background and visible progress bar; setCloseButtonBackground
        // later switches it to the plain close icon.
        setCloseButtonCleanBackground();
        closeButton.setOnClickListener(view -> controller.onCloseButtonClick());

        // Cutout insets only exist from API 28, so on older devices both views keep their layout
        // positions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            closeButton.setOnApplyWindowInsetsListener((v, insets) -> {
                updatePosition(v, insets);
                return insets;
            });

            closeProgress.setOnApplyWindowInsetsListener((v, insets) -> {
                updatePosition(v, insets);
                return insets;
            });
        }
    }

    public void setCloseButtonText(String text) {
        closeButton.setText(text);
    }

    /**
     * The value goes straight to the ProgressBar, so its range is the bar's max as set in the
     * layout.
     */
    public void setCloseButtonProgress(int progress){
        closeProgress.setProgress(progress);
    }

    public void setCloseButtonCleanBackground() {
        Drawable cleanBackground = VectorDrawableCompat.create(
                getResources(),
                R.drawable.ic_close_back,
                null);

        closeButton.setBackground(cleanBackground);
        closeProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the text so it isn't drawn over the close icon; INVISIBLE hides the progress bar but
     * keeps its space, so the button does not move.
     */
    public void setCloseButtonBackground() {
        Drawable background = VectorDrawableCompat.create(
                getResources(),
                R.drawable.ic_banner_close,
                null);

        closeButton.setText("");
        closeButton.setBackground(background);
        closeProgress.setVisibility(View.INVISIBLE);
    }

    public void showCloseButton() {
        closeButton.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE rather than GONE keeps the button's space in the layout.
     */
    public void hideCloseButton() {
        closeButton.setVisibility(View.INVISIBLE);
    }

    private void setupWebView(WebView webView) {
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        // A minimum font size of 1 stops the WebView from enlarging the ad's small text.
        webView.getSettings().setMinimumFontSize(1);
        webView.getSettings().setMinimumLogicalFontSize(1);
        webView.getSettings().setAllowFileAccess(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.getSettings().setSafeBrowsingEnabled(false);
        }
    }

    // The view tag marks views whose margins were already shifted for the cutout.
    private void updatePosition(View targetView, WindowInsets insets) {
        // Shifts only the right and top margins, matching the button's corner: a top margin of 16
        // and safeInsetTop of 80 gives 96. The null tag check makes this run once per view, so
        // repeated inset dispatches don't keep adding. The cast requires the view's parent to be a
        // FrameLayout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && insets.getDisplayCutout() != null && (Boolean) targetView.getTag() == null) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) targetView.getLayoutParams();
            params.rightMargin += insets.getDisplayCutout().getSafeInsetRight();
            params.topMargin += insets.getDisplayCutout().getSafeInsetTop();
            targetView.setTag(true);
            targetView.setLayoutParams(params);
            targetView.requestLayout();
            insets.consumeDisplayCutout();
        }
    }

    /**
     * Returns null until onCreateView has run setupView.
     */
    public WebView getWebView() { return webView;}

    public void showProgressBar() { progressBar.setVisibility(View.VISIBLE); }

    /**
     * GONE, so the spinner takes no space once loading ends.
     */
    public void hideProgressBar() { progressBar.setVisibility(View.GONE); }

    /**
     * The drawable is set before the view is made visible; hideImageBackground only hides it and
     * keeps the drawable.
     */
    public void showImageBackground(Drawable drawable) {
        backgroundImage.setImageDrawable(drawable);
        backgroundImage.setVisibility(View.VISIBLE);
    }

    public void hideImageBackground() { backgroundImage.setVisibility(View.GONE); }

    /**
     * Hides the status and navigation bars and lays content behind them; IMMERSIVE_STICKY lets a
     * swipe bring the bars back briefly before they hide again.
     */
    private void setFullScreenMode() {
        getDialog().getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
    }

    public void showAdsFromFilePath(String pathAds) {
        webView.loadUrl("file://" + pathAds);
    }
}
