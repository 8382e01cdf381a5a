/*
 * Runs a full-screen static image ad inside a dialog fragment. showAds packs the campaign as JSON,
 * plus a payload, into the fragment's arguments, and the constructor rebuilds the campaign, event
 * sender, link and click-lock deadline from that bundle. Once the view exists, the cached image is
 * decoded and scaled on a background thread; on success the fragment gets the drawable and the
 * close button, and a show event is sent. Clicks open the link at most once per resume, and
 * closing dismisses the fragment and sends a local broadcast with outcome flags.
 */
package games.my.mrgs.advertising.internal.controllers;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.advertising.internal.AdvertisingMetrics;
import games.my.mrgs.advertising.internal.CommonEventSender;
import games.my.mrgs.advertising.internal.MRGSAdvertisingCampaign;
import games.my.mrgs.advertising.internal.MRGSAdvertisingUtils;
import games.my.mrgs.advertising.internal.StaticAdsFragment;
import games.my.mrgs.utils.MRGSImageUtils;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class StaticAdsController {
    /**
     * Held weakly so the controller does not keep a dismissed fragment alive; each step that needs
     * it fetches it and skips its work when it is gone.
     */
    private WeakReference<StaticAdsFragment> weakFragment;

    private String url;

    private MRGSAdvertisingCampaign campaign;
    private CommonEventSender eventSender;
    private Optional<BitmapDrawable> imageBanner = Optional.empty();

    /**
     * Wall-clock time in milliseconds before which image clicks are ignored.
     */
    private long disableClicksUntil;
    /**
     * Set on every resume and cleared after a click, so a click opens the link only once until the
     * screen resumes again.
     */
    private boolean bannerClickEnabled;

    public StaticAdsController(StaticAdsFragment fragment, Bundle bundle) {
        weakFragment = new WeakReference<>(fragment);

        String campaignJson = bundle.getString("campaign");
        if (campaignJson == null) {
            MRGSLog.d("StaticAdsController can not extract campaign from intent");
            // Passing true reports the show as uncompleted in the close broadcast.
            close(true);
            return;
        }

        String payload = bundle.getString("payload");

        campaign = MRGSAdvertisingCampaign.fromMRGSMap(MRGSJson.mapWithString(campaignJson));
        if(campaign != null) {
            eventSender = new CommonEventSender(campaign, payload);
            // For example, with getClickInSeconds() of 3 and a current time of 1000000 ms, clicks
            // are accepted from 1003000 ms on.
            disableClicksUntil = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(campaign.getClickInSeconds());
            url = campaign.getLink();
        } else {
            MRGSLog.d("StaticAdsController can not extract campaign from json");
            close(true);
        }
    }

    public static void showAds(Activity activity, MRGSAdvertisingCampaign campaign, String payload) {
        if (activity == null || activity.isDestroyed()) {
            return;
        }

        FragmentManager fm = activity.getFragmentManager();
        DialogFragment fragment = new StaticAdsFragment();
        Bundle args = new Bundle();
        // Keys must match the ones the constructor reads back from the bundle.
        args.putString("campaign", campaign.toMRGSMap().asJsonString());
        args.putString("payload", payload);
        fragment.setArguments(args);
        fragment.show(fm, StaticAdsController.class.getSimpleName());
    }

    public void onViewCreated() {
        StaticAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            loadData();
        }
    }

    public void onBackPressed() {
        onCloseButtonClick();
    }

    public void onCloseButtonClick() {
        close(false);
    }

    public void onImageClick() {
        // Both the click-lock deadline and the per-resume flag must allow the click.
        if(System.currentTimeMillis() >= disableClicksUntil && bannerClickEnabled) {
            openStoreLink();
            // Returning from the opened link resumes the fragment, which sets the flag again
            // through onResume.
            bannerClickEnabled = false;
        }
    }

    public void onResume() {
        bannerClickEnabled = true;
    }


    private void loadData() {
        StaticAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            // When no local path is found, nothing is loaded and no error metric is recorded; only
            // the log line below runs.
            String localFilePath = MRGSAdvertisingUtils.getImageLocalFilePath(MRGSAdvertisingUtils.getCacheDir(fragment.getActivity()), campaign);
            if (localFilePath != null) {
                loadImageBannerFromPath(localFilePath);
            }
            MRGSLog.d("StaticAdsController show campaign id: " + campaign.getId() + " image path: " + localFilePath);
        }
    }

    private Callable<BitmapDrawable> createLoadingImageTask(final String path) {
        return () -> {
            StaticAdsFragment currentFragment = weakFragment.get();

            // Image bounds are read before decoding; empty bounds or a missing or detached
            // fragment make the task return null.
            Rect size = MRGSImageUtils.getBitmapSize(path);
            if (size.isEmpty() || currentFragment == null || currentFragment.isDetached()) {
                return null;
            }
            int deviceWidth = MRGSDevice.getInstance().getScreenWidth();
            int deviceHeight = MRGSDevice.getInstance().getScreenHeight();

            // The original size and the screen size are both passed so the bitmap is scaled
            // against the device screen; a failed decode also returns null.
            Bitmap bitmap = MRGSImageUtils.loadScaledBitmapFromFilePath(path, size.width(), size.height(), deviceWidth, deviceHeight);
            if (bitmap == null) {
                return null;
            }
            Thread.sleep(100);
            return new BitmapDrawable(currentFragment.getActivity().getResources(), bitmap);
        };
    }

    private void loadImageBannerFromPath(String path) {
        // The callback receives the task's result as an Optional, so a null return from the task
        // arrives as an empty value.
        MRGSThreadUtil.invokeInBackground(createLoadingImageTask(path), (imageBanner) -> {
            if (imageBanner.isPresent()) {
                this.imageBanner = imageBanner;
                StaticAdsFragment fragment = weakFragment.get();
                if (this.imageBanner.isPresent() && fragment != null) {
                    // The image view is sized from the decoded bitmap before the drawable is set,
                    // and the close button and show event follow only after a successful load.
                    fragment.positionImageView(this.imageBanner.get().getBitmap().getWidth(), this.imageBanner.get().getBitmap().getHeight());
                    fragment.showImageAdDrawable(this.imageBanner.get());
                    fragment.showCloseButton();
                    if(eventSender != null) {
                        eventSender.onShow(fragment.getActivity());
                    }
                }
            } else {
                // Any null result from the loading task, whether a bad file, a failed decode or a
                // gone fragment, is counted as a content loading error.
                AdvertisingMetrics.contentLoadingError(campaign.getId());
            }
        });
    }

    private void close(boolean uncompleted) {
        StaticAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.dismiss();
            Intent intent = new Intent("games.my.mrgs.advertising.callback");
            // Skipped is always false here; only the uncompleted flag differs between a user close
            // and a failed setup.
            intent.putExtra("games.my.mrgs.advertising.callback.skipped", false);
            intent.putExtra("games.my.mrgs.advertising.callback.uncompleted", uncompleted);
            LocalBroadcastManager.getInstance(fragment.getActivity()).sendBroadcast(intent);
        }
    }

    private void openStoreLink() {
        StaticAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            try {
                MRGSLog.vp("MRGSAdvertising openStoreLink: " + url);
                if(eventSender != null) {
                    // The click event is sent before the activity starts, so it is recorded even
                    // when no app can handle the link and the exception below is caught.
                    eventSender.onClick(fragment.getActivity());
                }
                fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                MRGSLog.vp("MRGSAdvertising openStoreLink error: browser not found");
            }
        }
    }
}
