/*
 * Runs a video ad inside a VideoAdsFragment. showAds packs the campaign and payload into the
 * fragment's arguments, and the constructor unpacks them. onViewCreated hands the cached clip to
 * the view and decodes the end card in the background. The fragment then forwards player,
 * lifecycle and touch events to the public methods. A main-thread Handler polls playback for
 * progress reports, a CountDownTimer unlocks the close button, and close() dismisses the fragment
 * and sends skipped/uncompleted as a local broadcast.
 */
package games.my.mrgs.advertising.internal.controllers;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.advertising.internal.AdvertisingMetrics;
import games.my.mrgs.advertising.internal.MRGSAdvertisingCampaign;
import games.my.mrgs.advertising.internal.MRGSAdvertisingUtils;
import games.my.mrgs.advertising.internal.VideoAdsFragment;
import games.my.mrgs.advertising.internal.VideoEventSender;
import games.my.mrgs.utils.MRGSImageUtils;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

/**
 * Drives one video ad: plays the clip through the MediaPlayer the VideoView prepared, reports start,
 * quartiles, completion, mute and clicks, and lets the user close after skipSeconds. The end card
 * (the campaign's banner) follows the clip. Closing before the clip ends is a skip.
 */
public class VideoAdsController {
    private static final long PROGRESS_PERIOD_MS = 250;

    /**
     * Held weakly so the controller does not keep the fragment reachable; every UI step checks
     * that it is still there.
     */
    private final WeakReference<VideoAdsFragment> weakFragment;
    /**
     * Bound to the main looper, so progressTask runs on the UI thread, where the player callbacks
     * also arrive.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable progressTask = this::observeProgress;
    private MRGSAdvertisingCampaign campaign;
    private VideoEventSender eventSender;
    private String url;
    private MediaPlayer player;
    /**
     * Playback position in ms, saved on pause. It is used to seek when the player is prepared
     * again, and it is the reported time when no live player is available.
     */
    private int position;
    private boolean muted;
    private boolean paused;
    private boolean completed;
    private boolean closeButtonEnabled;
    /**
     * Stays false until the first onResume and is cleared once a link opens, so each resume allows
     * one store visit.
     */
    private boolean clickEnabled;
    private int skipSeconds;
    /**
     * The countdown left before closing is allowed. It is kept across pauses, so the timer resumes
     * instead of starting over.
     */
    private int secondsLeft;
    private CountDownTimer closeButtonTimer;

    /**
     * A missing or destroyed activity shows nothing. The campaign travels as JSON in the
     * arguments, so a re-created fragment can rebuild it.
     */
    public static void showAds(Activity activity, MRGSAdvertisingCampaign campaign, String payload) {
        if (activity == null || activity.isDestroyed()) {
            return;
        }
        DialogFragment fragment = new VideoAdsFragment();
        Bundle args = new Bundle();
        args.putString("campaign", campaign.toMRGSMap().asJsonString());
        args.putString("payload", payload);
        fragment.setArguments(args);
        fragment.show(activity.getFragmentManager(), VideoAdsController.class.getSimpleName());
    }

    public VideoAdsController(VideoAdsFragment fragment, Bundle bundle) {
        weakFragment = new WeakReference<>(fragment);
        String campaignJson = bundle != null ? bundle.getString("campaign") : null;
        campaign = campaignJson != null ? MRGSAdvertisingCampaign.fromMRGSMap(MRGSJson.mapWithString(campaignJson)) : null;
        // Without a campaign the ad closes as uncompleted right away; no show is reported, because
        // eventSender is still null. onViewCreated also returns early in this case.
        if (campaign == null) {
            MRGSLog.d("VideoAdsController can not extract campaign");
            close(false, true);
            return;
        }
        eventSender = new VideoEventSender(campaign, bundle.getString("payload"));
        skipSeconds = campaign.getSkipSeconds();
        secondsLeft = skipSeconds;
        url = campaign.getLink();
    }

    public void onViewCreated() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment == null || campaign == null) {
            return;
        }
        // The mute button stays hidden until onVideoPrepared, because volume can only be set once
        // a player exists.
        fragment.hideMuteButton();
        fragment.setCloseButtonText(Integer.toString(skipSeconds));
        File cacheDir = MRGSAdvertisingUtils.getCacheDir(fragment.getActivity());
        String videoPath = MRGSAdvertisingUtils.getVideoLocalFilePath(cacheDir, campaign);
        // If the clip is not in the cache, a content error is recorded and the ad closes as
        // uncompleted.
        if (videoPath == null) {
            AdvertisingMetrics.contentLoadingError(campaign.getId());
            close(false, true);
            return;
        }
        fragment.showVideoAdFromPath(videoPath);
        String imagePath = MRGSAdvertisingUtils.getImageLocalFilePath(cacheDir, campaign);
        if (imagePath != null) {
            // The bitmap is decoded off the main thread. The result is applied only if a fragment
            // is still there when it arrives.
            MRGSThreadUtil.invokeInBackground(() -> loadImage(imagePath), image -> {
                VideoAdsFragment current = weakFragment.get();
                if (image.isPresent() && current != null) {
                    current.showImageAdDrawable(image.get());
                }
            });
        }
    }

    /**
     * Returns null when the file's size reads as empty or the fragment or its activity is gone.
     * Otherwise the bitmap is scaled against the screen size.
     */
    private BitmapDrawable loadImage(String path) {
        VideoAdsFragment fragment = weakFragment.get();
        Rect size = MRGSImageUtils.getBitmapSize(path);
        if (size.isEmpty() || fragment == null || fragment.getActivity() == null) {
            return null;
        }
        Bitmap bitmap = MRGSImageUtils.loadScaledBitmapFromFilePath(path, size.width(), size.height(),
                MRGSDevice.getInstance().getScreenWidth(), MRGSDevice.getInstance().getScreenHeight());
        return bitmap != null ? new BitmapDrawable(fragment.getActivity().getResources(), bitmap) : null;
    }

    /**
     * Also runs when the view prepares its player again after coming back. A saved position > 0
     * seeks there, and the stored mute state is applied through setVolume().
     */
    public void onVideoPrepared(MediaPlayer mp) {
        player = mp;
        setVolume();
        if (position > 0) {
            mp.seekTo(position);
        }
        paused = false;
        mp.start();
        eventSender.onStartVideo(context());
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.showMuteButton();
            if (muted) fragment.showMutedButton(); else fragment.showUnmutedButton();
        }
        // Does nothing while a countdown is already running or the close button is already
        // enabled.
        startCloseButtonTimer();
        // Removing the task before posting keeps exactly one polling chain running.
        handler.removeCallbacks(progressTask);
        handler.post(progressTask);
    }

    /** Reports the quartiles passed, and the show once skipSeconds * sendTime were watched. */
    private void observeProgress() {
        if (player == null || completed || paused) {
            return;
        }
        int duration = player.getDuration();
        int current = player.getCurrentPosition();
        if (duration > 0) {
            eventSender.onPlayerProgress(context(), (double) current / duration);
        }
        // For example, skipSeconds 5 and sendTime 2 give 10000 ms. Every poll past that point
        // calls onShowCompleted again.
        if (current >= skipSeconds * campaign.getSendTime() * 1000) {
            eventSender.onShowCompleted(context(), current, true);
        }
        // The task re-posts itself. It stops once an early return skips the re-post: no player,
        // completed, or paused.
        handler.postDelayed(progressTask, PROGRESS_PERIOD_MS);
    }

    /**
     * completed stops polling and makes a later close a non-skip. Progress 1.0 is reported in case
     * the last poll came before the end. The close button is enabled at once, whatever the
     * countdown shows.
     */
    public void onVideoComplete(MediaPlayer mp) {
        completed = true;
        handler.removeCallbacks(progressTask);
        eventSender.onPlayerProgress(context(), 1.0);
        eventSender.onVideoCompleted(context());
        eventSender.onShowCompleted(context(), mp.getDuration(), false);
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.hideVideoView();
            fragment.hideMuteButton();
            fragment.showImageBanner();
        }
        enableCloseButton();
    }

    public boolean onVideoError(MediaPlayer mp, int what, int extra) {
        MRGSLog.error("VideoAdsController video error: " + what + ", " + extra);
        eventSender.onVideoError(context(), "MediaPlayer error " + what + " " + extra);
        AdvertisingMetrics.contentLoadingError(campaign.getId());
        close(false, true);
        // Returning true tells MediaPlayer the error is handled, so its completion listener is not
        // called.
        return true;
    }

    /**
     * Cancels the countdown but keeps secondsLeft. Saves the position before pausing;
     * IllegalStateException is caught in case the player is no longer usable.
     */
    public void onPause() {
        cancelCloseButtonTimer();
        handler.removeCallbacks(progressTask);
        if (player != null && !completed && !paused) {
            paused = true;
            try {
                position = player.getCurrentPosition();
                player.pause();
            } catch (IllegalStateException e) {
                MRGSLog.d("VideoAdsController pause: " + e);
            }
            eventSender.onPauseVideo();
        }
    }

    /** The VideoView prepares its player again when its surface came back; else play resumes here. */
    public void onResume() {
        clickEnabled = true;
        if (player != null && paused && !completed) {
            try {
                player.start();
                paused = false;
                handler.post(progressTask);
            } catch (IllegalStateException e) {
                MRGSLog.d("VideoAdsController resume: " + e);
            }
        }
        // The countdown restarts from secondsLeft only once a player exists, so it never runs
        // before the clip has started.
        if (player != null) {
            startCloseButtonTimer();
        }
    }

    public void onBackPressed() {
        onCloseButtonClick();
    }

    public void onCloseButtonClick() {
        if (closeButtonEnabled) {
            // skipped is true only if the clip had not finished.
            close(!completed, false);
        }
    }

    public void onVideoTouch() {
        eventSender.onClickVideo(context());
        openStoreLink();
    }

    public void onImageClick() {
        eventSender.onClickBanner(context());
        openStoreLink();
    }

    public void onMuteButtonClick() {
        // Without a player, setVolume() does nothing; onVideoPrepared applies the stored state
        // later.
        muted = !muted;
        setVolume();
        VideoAdsFragment fragment = weakFragment.get();
        if (muted) {
            eventSender.onMuteVideo(context());
            if (fragment != null) fragment.showMutedButton();
        } else if (fragment != null) {
            fragment.showUnmutedButton();
        }
    }

    private void setVolume() {
        if (player != null) {
            float volume = muted ? 0f : 1f;
            player.setVolume(volume, volume);
        }
    }

    /** Counts down the seconds left of skipSeconds; the close button works once it ends. */
    private void startCloseButtonTimer() {
        if (closeButtonTimer != null || closeButtonEnabled) {
            return;
        }
        if (secondsLeft <= 0) {
            enableCloseButton();
            return;
        }
        // Ticks every 16 ms. secondsLeft is rounded down, so pausing at 4300 ms left stores 4, and
        // a resume runs a 4000 ms timer.
        closeButtonTimer = new CountDownTimer(TimeUnit.SECONDS.toMillis(secondsLeft), 16) {
            @Override
            public void onTick(long millisLeft) {
                // With 4300 ms left, secondsLeft is 4 and the button shows 5. With skipSeconds 5,
                // progress is 100 - 4300*100/5000 = 14. skipSeconds 0 never gets here, because
                // secondsLeft <= 0 enables the button at once.
                secondsLeft = (int) TimeUnit.MILLISECONDS.toSeconds(millisLeft);
                VideoAdsFragment fragment = weakFragment.get();
                if (fragment != null) {
                    fragment.setCloseButtonText(Long.toString(1 + secondsLeft));
                    fragment.setCloseButtonProgress(100 - (int) (millisLeft * 100 / TimeUnit.SECONDS.toMillis(skipSeconds)));
                }
            }

            @Override
            public void onFinish() {
                // Cleared before enableCloseButton(), so its cancelCloseButtonTimer() does not
                // cancel the timer that is finishing.
                closeButtonTimer = null;
                secondsLeft = 0;
                enableCloseButton();
            }
        }.start();
    }

    private void cancelCloseButtonTimer() {
        if (closeButtonTimer != null) {
            closeButtonTimer.cancel();
            closeButtonTimer = null;
        }
    }

    private void enableCloseButton() {
        cancelCloseButtonTimer();
        closeButtonEnabled = true;
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.setCloseButtonBackground();
            fragment.showCloseButton();
        }
    }

    /**
     * Needs a fragment, clickEnabled and a url. clickEnabled is cleared only after the activity
     * starts, so a failed attempt can be tried again.
     */
    private void openStoreLink() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null && clickEnabled && url != null) {
            try {
                fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                clickEnabled = false;
            } catch (ActivityNotFoundException e) {
                MRGSLog.vp("MRGSAdvertising openStoreLink error: browser not found");
            }
        }
    }

    /** Reports the show if not yet done, then ends the ad with its skipped/uncompleted flags. */
    private void close(boolean skipped, boolean uncompleted) {
        cancelCloseButtonTimer();
        handler.removeCallbacks(progressTask);
        // Uncompleted closes (errors, missing content) send no show report. Otherwise the live
        // position is reported while the clip is still playing, and the saved position (0 if never
        // paused) in other cases.
        if (eventSender != null && !uncompleted) {
            eventSender.onShowCompleted(context(), player != null && !completed ? currentPosition() : position, false);
        }
        VideoAdsFragment fragment = weakFragment.get();
        // The broadcast is sent only when the fragment still exists.
        if (fragment != null) {
            fragment.dismiss();
            Intent intent = new Intent("games.my.mrgs.advertising.callback");
            intent.putExtra("games.my.mrgs.advertising.callback.skipped", skipped);
            intent.putExtra("games.my.mrgs.advertising.callback.uncompleted", uncompleted);
            LocalBroadcastManager.getInstance(context()).sendBroadcast(intent);
        }
    }

    /**
     * The player may no longer be usable; the saved position is the fallback.
     */
    private int currentPosition() {
        try {
            return player.getCurrentPosition();
        } catch (IllegalStateException e) {
            return position;
        }
    }

    /**
     * Falls back to the app context, so reports and the broadcast still work after the fragment
     * detaches.
     */
    private Context context() {
        VideoAdsFragment fragment = weakFragment.get();
        return fragment != null && fragment.getActivity() != null ? fragment.getActivity() : MRGService.getAppContext();
    }
}
