/*
 * Shows a cached playable ad in a fragment's WebView and manages it until it closes. The static
 * entry packs the campaign as JSON plus a payload into a Bundle, and the constructor rebuilds the
 * campaign from that Bundle. onViewCreated sets up JavaScript bridges, loads the page and a
 * background image, and creates two countdown timers that start once the page finishes. One timer
 * unlocks the close button after the campaign's skip seconds; the other reports a show event after
 * a fraction of that time. Pause cancels both timers and resume recreates them from the seconds
 * left, while close dismisses the fragment, broadcasts a completion intent and finishes the
 * activity.
 */
package games.my.mrgs.advertising.internal.controllers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.advertising.internal.AdvertisingMetrics;
import games.my.mrgs.advertising.internal.CommonEventSender;
import games.my.mrgs.advertising.internal.MRGSAdvertisingCampaign;
import games.my.mrgs.advertising.internal.MRGSAdvertisingUtils;
import games.my.mrgs.advertising.internal.PlayableAdsActivity;
import games.my.mrgs.advertising.internal.PlayableAdsFragment;
import games.my.mrgs.utils.MRGSImageUtils;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class PlayableAdsController {
    /**
     * Starts false and is set true on each onResume, so store links requested before the first
     * resume are ignored; a successful link launch clears it again until the next resume.
     */
    private boolean bannerClickEnabled;
    private MRGSAdvertisingCampaign campaign;
    /**
     * False on every close-countdown tick and true once the countdown finishes; the close click
     * and the back press both do nothing while it is false.
     */
    private boolean closeButtonEnabled;
    private CountDownTimer closeButtonTimer;
    private CommonEventSender eventSender;
    /**
     * Whole seconds left on the close countdown, rounded down on each tick, so a recreated timer
     * may run slightly short: with 2999 ms left it stores 2.
     */
    private int secondsLeft;
    private CountDownTimer sendCampaignShowEventTimer;
    /**
     * Seconds until the show event is sent; the ticks overwrite it and it drops to 0 once the
     * event has been sent.
     */
    private int sendingShowEventCountdown;
    private int skipSeconds;
    private String url;
    /**
     * Held weakly so the controller does not keep the fragment alive; every UI helper reads it
     * again and does nothing when it has been cleared.
     */
    private WeakReference<PlayableAdsFragment> weakFragment;

    /**
     * Does nothing when the activity is null or already destroyed; the campaign must be non-null
     * because it is serialized under the "campaign" key that the constructor reads back.
     */
    public static void showAds(Activity activity, MRGSAdvertisingCampaign campaign, String payload) {
        if (activity != null && !activity.isDestroyed()) {
            Bundle args = new Bundle();
            args.putString("campaign", campaign.toMRGSMap().asJsonString());
            args.putString("payload", payload);
            PlayableAdsActivity.start(activity, args);
        }
    }

    /**
     * If the Bundle lacks a campaign or its JSON does not parse, the fields keep their defaults
     * and close(true) runs with no event sender, so no show event is sent, but the uncompleted
     * broadcast and activity finish still happen if the fragment is reachable.
     */
    public PlayableAdsController(PlayableAdsFragment fragment, Bundle args) {
        this.weakFragment = new WeakReference<>(fragment);
        String campaignJson = args.getString("campaign");
        if (campaignJson == null) {
            MRGSLog.vp("PlayableAdsController can not extract campaign from intent");
            close(true);
            return;
        }
        String payload = args.getString("payload");
        this.campaign = MRGSAdvertisingCampaign.fromMRGSMap(MRGSJson.mapWithString(campaignJson));
        if (this.campaign != null) {
            this.eventSender = new CommonEventSender(this.campaign, payload);
            this.skipSeconds = this.campaign.getSkipSeconds();
            // The product is truncated to whole seconds: 10 skip seconds and a send time of 0.5
            // give 5 seconds, and 0.35 would give 3.
            this.sendingShowEventCountdown = (int) (this.skipSeconds * this.campaign.getSendTime());
            this.url = this.campaign.getLink();
            return;
        }
        MRGSLog.vp("PlayableAdsController can not extract campaign from json");
        close(true);
    }

    public void onViewCreated() {
        PlayableAdsFragment fragment = this.weakFragment.get();
        if (fragment != null) {
            WebView webView = fragment.getWebView();
            webView.setBackgroundColor(Color.BLACK);
            webView.setWebChromeClient(new ChromeClient());
            // The same bridge is exposed under two global names, so page script can call
            // openStoreUrl, onCTAClick or open through either object, and each call reaches this
            // controller.
            webView.addJavascriptInterface(new JavaScriptInterface(), "FbPlayableAd");
            webView.addJavascriptInterface(new JavaScriptInterface(), "mraid");
            webView.setWebChromeClient(new ChromeClient());
            webView.setWebViewClient(new PlayableAdsWebViewClient());
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            // Both timers are created here, but they only start in onPageFinished or onResume. The
            // close button stays hidden until the page finishes loading.
            this.secondsLeft = this.skipSeconds;
            createCloseButtonTimer(this.secondsLeft);
            createSendShowEventTimer(this.sendingShowEventCountdown);
            loadBackground();
            showProgressBar();
            loadData();
            // The close button stays hidden while the page loads; onPageFinished shows it.
            hideCloseButton();
        }
    }

    private void createCloseButtonTimer(int seconds) {
        // If a timer already exists it is kept and the seconds argument is ignored; onPause sets
        // it to null, so only a resume after a pause gets one built from secondsLeft.
        if (this.closeButtonTimer == null) {
            long millisInFuture = TimeUnit.SECONDS.toMillis(seconds);
            // A 16 ms tick is about one update per frame at 60 Hz, which keeps the countdown ring
            // smooth.
            this.closeButtonTimer = new CountDownTimer(millisInFuture, 16) {
                public void onTick(long millisUntilFinished) {
                    PlayableAdsController.this.setCloseButtonCountdown(millisUntilFinished);
                }

                public void onFinish() {
                    PlayableAdsController.this.setCloseButtonBackground();
                }
            };
        }
    }

    /**
     * Setting the field to null matters because onResume treats a null timer as the cue to build
     * and start a new one.
     */
    private void cancelCloseButtonTimer() {
        if (this.closeButtonTimer != null) {
            this.closeButtonTimer.cancel();
            this.closeButtonTimer = null;
        }
    }

    /**
     * Like the close timer, this one is created without being started. Its ticks keep
     * sendingShowEventCountdown current, so a resume continues from the seconds left.
     */
    private void createSendShowEventTimer(int seconds) {
        long millisInFuture = TimeUnit.SECONDS.toMillis(seconds);
        if (this.sendCampaignShowEventTimer == null) {
            this.sendCampaignShowEventTimer = new CountDownTimer(millisInFuture, TimeUnit.SECONDS.toMillis(1)) {
                public void onTick(long millisUntilFinished) {
                    // Rounds down, so 4.6 s remaining is stored as 4, and a later resume continues
                    // from that value.
                    PlayableAdsController.this.sendingShowEventCountdown = (int) TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished);
                }

                public void onFinish() {
                    PlayableAdsController.this.sendingShowEventCountdown = 0;
                    if (PlayableAdsController.this.eventSender != null) {
                        // The application context is used because this can fire after the fragment
                        // has gone.
                        PlayableAdsController.this.eventSender.onShow(MRGService.getAppContext());
                    }
                }
            };
        }
    }

    private void cancelSendShowEventTimer() {
        if (this.sendCampaignShowEventTimer != null) {
            this.sendCampaignShowEventTimer.cancel();
            this.sendCampaignShowEventTimer = null;
        }
    }

    /**
     * The local file path comes from the activity's cache directory and the campaign; the load
     * ends in onPageFinished on success or onReceivedError on failure.
     */
    private void loadData() {
        PlayableAdsFragment fragment = this.weakFragment.get();
        if (fragment != null) {
            fragment.showAdsFromFilePath(MRGSAdvertisingUtils.getPlayableAdsLocalFilePath(MRGSAdvertisingUtils.getCacheDir(fragment.getActivity()), this.campaign));
        }
    }

    /**
     * A null image path only skips the background image; the campaign id and path are logged
     * either way.
     */
    private void loadBackground() {
        PlayableAdsFragment fragment = this.weakFragment.get();
        if (fragment != null) {
            String pathImage = MRGSAdvertisingUtils.getPlayableAdsBackground(MRGSAdvertisingUtils.getCacheDir(fragment.getActivity()), this.campaign);
            if (pathImage != null) {
                loadImageBannerFromPath(pathImage);
            }
            MRGSLog.vp("PlayableAdsController show campaign id: " + this.campaign.getId() + " image path: " + pathImage);
        }
    }

    @NonNull
    private Callable<BitmapDrawable> createLoadingImageTask(String pathImage) {
        return () -> loadImageDrawable(pathImage);
    }

    /**
     * Runs on a background thread. Only the image bounds are read first, so an empty size, a
     * cleared or detached fragment returns null before any pixels are decoded. The decode is then
     * given the original size and the screen size to scale against.
     */
    private BitmapDrawable loadImageDrawable(String pathImage) throws Exception {
        PlayableAdsFragment fragment = this.weakFragment.get();
        Rect originalSizeRect = MRGSImageUtils.getBitmapSize(pathImage);
        if (originalSizeRect.isEmpty() || fragment == null || fragment.isDetached()) {
            return null;
        }
        Bitmap bitmap = MRGSImageUtils.loadScaledBitmapFromFilePath(pathImage, originalSizeRect.width(), originalSizeRect.height(), MRGSDevice.getInstance().getScreenWidth(), MRGSDevice.getInstance().getScreenHeight());
        if (bitmap != null) {
            return new BitmapDrawable(fragment.getActivity().getResources(), bitmap);
        }
        return null;
    }

    private void loadImageBannerFromPath(String pathImage) {
        // The drawable is built off the main thread, and the outcome comes back wrapped in an
        // Optional for onImageLoaded.
        MRGSThreadUtil.invokeInBackground(createLoadingImageTask(pathImage), result -> onImageLoaded(result));
    }

    /**
     * Shows the background only when a drawable was produced and the fragment is still reachable;
     * otherwise the result is dropped.
     */
    private void onImageLoaded(Optional<BitmapDrawable> result) {
        if (result.isPresent()) {
            PlayableAdsFragment fragment = this.weakFragment.get();
            if (result.isPresent() && fragment != null) {
                fragment.showImageBackground(result.get());
            }
        }
    }

    /**
     * Both timers are discarded rather than paused; the time left stays in secondsLeft and
     * sendingShowEventCountdown for onResume.
     */
    public void onPause() {
        cancelCloseButtonTimer();
        cancelSendShowEventTimer();
    }

    /**
     * On the first resume both timers already exist from onViewCreated, so they are not started
     * here and wait for onPageFinished. After a pause they are rebuilt and started at once: paused
     * with 6.4 s left on a 10 s skip, secondsLeft is 6, and the new countdown runs 6 s.
     */
    public void onResume() {
        this.bannerClickEnabled = true;
        if (this.closeButtonTimer == null) {
            createCloseButtonTimer(this.secondsLeft);
            this.closeButtonTimer.start();
        }
        if (this.sendCampaignShowEventTimer == null) {
            createSendShowEventTimer(this.sendingShowEventCountdown);
            this.sendCampaignShowEventTimer.start();
        }
    }

    /**
     * Back is treated like the close button, so it is ignored until the countdown finishes.
     */
    public void onBackPressed() {
        onCloseButtonClick();
    }

    public void onCloseButtonClick() {
        if (this.closeButtonEnabled) {
            close(false);
        }
    }

    /**
     * Passed true on the failure paths (bad Bundle, page load error) and false when the user
     * closes. The broadcast always reports skipped as false. The broadcast and the activity finish
     * both need the fragment, so nothing is sent if it has been cleared.
     */
    private void close(boolean uncompleted) {
        PlayableAdsFragment fragment = this.weakFragment.get();
        if (fragment != null) {
            fragment.dismiss();
            if (this.eventSender != null) {
                this.eventSender.onShow(fragment.getActivity());
            }
            // Listeners registered with LocalBroadcastManager for this action learn that the ad
            // has ended and whether it ended uncompleted.
            Intent completeBroadcastIntent = new Intent("games.my.mrgs.advertising.callback");
            completeBroadcastIntent.putExtra("games.my.mrgs.advertising.callback.skipped", false);
            completeBroadcastIntent.putExtra("games.my.mrgs.advertising.callback.uncompleted", uncompleted);
            LocalBroadcastManager.getInstance(fragment.getActivity()).sendBroadcast(completeBroadcastIntent);
            fragment.getActivity().finish();
        }
    }

    private void hideProgressBar() {
        PlayableAdsFragment fragment = this.weakFragment.get();
        if (fragment != null) {
            fragment.hideProgressBar();
        }
    }

    private void showProgressBar() {
        PlayableAdsFragment fragment = this.weakFragment.get();
        if (fragment != null) {
            fragment.showProgressBar();
        }
    }

    private void hideBackground() {
        PlayableAdsFragment fragment = this.weakFragment.get();
        if (fragment != null) {
            fragment.hideImageBackground();
        }
    }

    /**
     * With 5 skip seconds and 3200 ms left: seconds is 3, the label reads "4", and progress is 100
     * - (3200 / 5000 × 100) = 36. The +1 keeps the label from showing 0 while the count is still
     * running. The progress is measured against the full skip time, so a resumed timer continues
     * the ring where it stopped.
     */
    private void setCloseButtonCountdown(long millisLeft) {
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millisLeft);
        this.secondsLeft = (int) seconds;
        setCloseButtonText(Long.toString(1 + seconds));
        setCloseButtonProgress(100 - ((int) ((((float) millisLeft) / ((float) TimeUnit.SECONDS.toMillis(this.skipSeconds))) * 100.0f)));
        this.closeButtonEnabled = false;
    }

    private void setCloseButtonText(String text) {
        PlayableAdsFragment fragment = this.weakFragment.get();
        if (fragment != null) {
            fragment.setCloseButtonText(text);
        }
    }

    private void setCloseButtonProgress(int progress) {
        PlayableAdsFragment fragment = this.weakFragment.get();
        if (fragment != null) {
            fragment.setCloseButtonProgress(progress);
        }
    }

    /**
     * The only place that sets closeButtonEnabled to true, and it runs once the countdown
     * finishes.
     */
    private void setCloseButtonBackground() {
        this.closeButtonEnabled = true;
        PlayableAdsFragment fragment = this.weakFragment.get();
        if (fragment != null) {
            fragment.setCloseButtonBackground();
        }
    }

    private void showCloseButton() {
        PlayableAdsFragment fragment = this.weakFragment.get();
        if (fragment != null) {
            fragment.showCloseButton();
        }
    }

    private void hideCloseButton() {
        PlayableAdsFragment fragment = this.weakFragment.get();
        if (fragment != null) {
            fragment.hideCloseButton();
        }
    }

    /**
     * The click event is sent before the launch. The flag is cleared only after startActivity
     * succeeds, so after an ActivityNotFoundException the link can be tried again, and each try
     * sends another click event.
     */
    private void openStoreLink(@NonNull String link) {
        PlayableAdsFragment fragment = this.weakFragment.get();
        if (fragment != null && this.bannerClickEnabled) {
            try {
                MRGSLog.vp("MRGSAdvertising openStoreLink: " + link);
                if (this.eventSender != null) {
                    this.eventSender.onClick(fragment.getActivity());
                }
                Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                viewIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                // With component and selector cleared, the system resolves the target, and the
                // BROWSABLE category limits it to activities that accept links opened from a
                // browser.
                viewIntent.setComponent(null);
                viewIntent.setSelector(null);
                fragment.startActivity(viewIntent);
                this.bannerClickEnabled = false;
            } catch (ActivityNotFoundException e) {
                MRGSLog.vp("MRGSAdvertising openStoreLink error: browser not found");
            }
        }
    }

    /**
     * Copies the page's console output, with its level, into the SDK log.
     */
    private static class ChromeClient extends WebChromeClient {
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            MRGSLog.vp("PlayableAdsController WebView Console: " + String.format("%s - %s", consoleMessage.messageLevel(), consoleMessage.message()));
            return super.onConsoleMessage(consoleMessage);
        }
    }

    /**
     * The WebView calls these annotated methods from its own background thread, not the main
     * thread.
     */
    private class JavaScriptInterface {
        @JavascriptInterface
        public void openStoreUrl() {
            MRGSLog.d("JavaScriptInterface openStoreUrl");
            // Here url is the controller's campaign link, not a value from the page.
            openStoreLink(url);
        }

        @JavascriptInterface
        public void onCTAClick() {
            MRGSLog.d("JavaScriptInterface onCTAClick");
            openStoreLink(url);
        }

        @JavascriptInterface
        public void open(String url) {
            MRGSLog.d("JavaScriptInterface open with url" + url);
            if (MRGSStringUtils.isNotEmpty(url)) {
                PlayableAdsController.this.openStoreLink(url);
            }
        }
    }

    private class PlayableAdsWebViewClient extends WebViewClient {
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Only now is the close button shown, its countdown started and the show-event timer
         * started. While paused there are no timers; onResume starts new ones.
         */
        public void onPageFinished(WebView view, String url) {
            PlayableAdsController.this.hideProgressBar();
            PlayableAdsController.this.hideBackground();
            PlayableAdsController.this.showCloseButton();
            if (PlayableAdsController.this.closeButtonTimer != null) {
                PlayableAdsController.this.closeButtonTimer.start();
            }
            if (PlayableAdsController.this.sendCampaignShowEventTimer != null) {
                PlayableAdsController.this.sendCampaignShowEventTimer.start();
            }
        }

        /**
         * Records a content-loading metric for the campaign id, then closes as uncompleted, which
         * also sends the show event and the completion broadcast.
         */
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            AdvertisingMetrics.contentLoadingError(PlayableAdsController.this.campaign.getId());
            PlayableAdsController.this.close(true);
        }
    }
}
