/*
 * Implements the advertising API for one advertising id. loadContent sends a check request in the
 * background at most once per updateTimeout seconds; otherwise it answers the load delegate from
 * the cached state. A campaign passed to processContentCheck or processCampaign is stored and
 * handed to the loader, which downloads its files into the cache dir and calls back
 * onContentLoaded or onContentLoadingFailed. showContent records the campaign id in shared
 * preferences, registers a local broadcast receiver and starts a controller; the completion
 * broadcast clears the record, deletes the cached files and notifies the show delegate. The
 * campaign field and lastUpdateTime are shared across all these paths.
 */
package games.my.mrgs.advertising.internal;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.Patterns;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.advertising.MRGSAdvert;
import games.my.mrgs.advertising.internal.controllers.PlayableAdsController;
import games.my.mrgs.advertising.internal.controllers.StaticAdsController;
import games.my.mrgs.advertising.internal.controllers.VideoAdsController;
import games.my.mrgs.advertising.internal.history.AdvertHistoryManager;
import games.my.mrgs.advertising.internal.history.WatchHistory;
import games.my.mrgs.advertising.internal.requests.AdvertisingCheckRequest;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSSharedPreferences;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.io.File;
import java.util.Map;

/**
 * MRGSAdvert - реализация рекламного API
 */
public class MRGSAdvertImpl implements MRGSAdvert, MRGSAdvertisingLoader.MRGSAdvertisingLoadingDelegate {
    /**
     * Passed to enablePlayableAds on every check request; nothing in this class changes it from
     * true.
     */
    private boolean html5supported = true;

    /**
     * Unix seconds of the last check request. Zero makes the next loadContent send a request at
     * once, which is why a finished show resets it, while a loading error sets it to now.
     */
    private int lastUpdateTime = 0;

    /**
     * Minimum gap in seconds between check requests. For example, with lastUpdateTime 1000, a call
     * at 1059 gives 59 < 60 and takes the cached branch, while a call at 1060 sends a request.
     */
    private int updateTimeout = 60;

    @NonNull
    private final Context context;

    /**
     * The loader is created with this object as its delegate, so its download results come back
     * through onContentLoaded and onContentLoadingFailed.
     */
    public MRGSAdvertImpl(@NonNull Context context, boolean onlyVideo, int id) {
        MRGSLog.vp("MRGSAdvertImpl " + onlyVideo + "id: " + id + "has context: ");
        this.context = context;
        loader = new MRGSAdvertisingLoader(this);
        this.onlyVideo = onlyVideo;
        this.id = id;
    }

    @Override
    public void setLoadDelegate(LoadDelegate delegate) {
        this.loadDelegate = delegate;
    }

    @Override
    public void setShowDelegate(MRGSAdvert.ShowDelegate delegate) {
        this.showDelegate = delegate;
    }

    @Override
    public void loadContent() {
        MRGSLog.function();
        loadContent(null);
    }

    /**
     * Settings may be null, as the no-argument overload passes, and are forwarded unchanged to
     * setAdsSettings. Leftover show and crash records are reported before the timeout check, so
     * they are reported even when no request is sent.
     */
    public void loadContent(final Map<String, Object> settings) {
        MRGSIntegrationCheck.getDiagnosticInfo(AdsDiagnostic.class).loadContent();

        MRGSLog.vp("MRGSAdvertImpl.loadContent only video: " + onlyVideo + " id: " + id);
        final String showCampaign = getShowCampaign();
        final String crashedCampaign = getCrashedCampaign();
        // A stored show id means the last show never got its completion broadcast, as when the app
        // is closed mid-show. It is reported once and then removed so the next call does not
        // repeat it.
        if (showCampaign != null) {
            reportUncompletedCampaign(showCampaign);
            resetShowCampaign();
        }
        // This class only reads and removes the crash marker; like the show id, it is reported
        // once per stored value.
        if (crashedCampaign != null) {
            reportCampaignCrashed(crashedCampaign);
            resetCampaignWasCrashed();
        }
        // Если с последнего запроса прошло не меньше updateTimeout
        if (MRGS.timeUnix() - lastUpdateTime >= updateTimeout) {
            MRGSThreadUtil.invokeInBackground(() -> {
                // The timestamp is taken when the background task runs, not when loadContent is
                // called.
                lastUpdateTime = MRGS.timeUnix();
                final WatchHistory watchHistory = WatchHistory.from(AdvertHistoryManager.getInstance()
                        .getShowedAdverts());
                final boolean isPortrait = DeviceUtils.isPortraitOrientation(context);
                // Делаем запрос
                MRGSTransferManager.addToSendingBuffer(
                        new AdvertisingCheckRequest.Builder()
                                .addAdvertisingId(id)
                                .enablePlayableAds(html5supported)
                                .setUserAgent(DeviceUtils.getUserAgent(context).orElse(""))
                                .checkOnlyVideo(onlyVideo)
                                .setWatchHistory(watchHistory)
                                .setPortraitOrientation(isPortrait)
                                .setAdsSettings(settings)
                                .build()
                );
            });
        } else {
            // Within the timeout no request is sent and the delegate is answered on the calling
            // thread, not posted to the UI thread as the loader callbacks are.
            MRGSLog.d("MRGSAdvertImpl.loadContent reached timeout");
            if (loadDelegate != null) {
                if (canShowContent()) {
                    // Если можем показать, значит закешированная кампания была подтверждена
                    loadDelegate.onAdvertisingLoaded();
                } else {
                    // Если не можем показать, значит закешированная кампания не была подтверждена или ее не существует
                    loadDelegate.onAdvertisingLoadingError();
                }
            }
        }
    }


    // Данная пара методов нужна для контроля кейса, когда приложение
    // было закрыто во время показа рекламы

    private void saveShowCampaign() {
        // With no campaign or no id nothing is written, so any earlier stored id stays in place.
        String campaignId = campaign != null ? campaign.getId() : null;
        if (campaignId != null) {
            SharedPreferences.Editor editor = MRGSSharedPreferences.newInstance(context, "MRGSAdvertising").edit();
            editor.putString("MRGSAdvertisingShowCampaign", campaignId);
            editor.apply();
        }
    }

    private void resetShowCampaign() {
        SharedPreferences.Editor editor = MRGSSharedPreferences.newInstance(context, "MRGSAdvertising").edit();
        editor.remove("MRGSAdvertisingShowCampaign");
        editor.apply();
    }

    private String getShowCampaign() {
        SharedPreferences preferences = MRGSSharedPreferences.newInstance(context, "MRGSAdvertising");
        return preferences.getString("MRGSAdvertisingShowCampaign", null);
    }

    private void resetCampaignWasCrashed() {
        SharedPreferences.Editor editor = MRGSSharedPreferences.newInstance(context, "MRGSAdvertising").edit();
        editor.remove("MRGSAdvertisingCampaignCrash");
        editor.apply();
    }

    private String getCrashedCampaign() {
        SharedPreferences preferences = MRGSSharedPreferences.newInstance(context, "MRGSAdvertising");
        return preferences.getString("MRGSAdvertisingCampaignCrash", null);
    }

    private void reportUncompletedCampaign(String campaignId) {
        MRGSLog.function();
        AdvertisingMetrics.appWasClosed(campaignId);
    }

    private void reportCampaignCrashed(String campaignId) {
        MRGSLog.function();
        AdvertisingMetrics.appCrashed(campaignId);
    }

    @Override
    public boolean canShowContent() {
        // Besides answering, this clears a campaign whose files are missing from the cache, so
        // later calls return false until a new campaign is processed.
        MRGSLog.function();
        // Не можем показывать контент, если нечего загружать
        if (loader.isContentAvailable() && campaign != null) {
            // Не можем показывать контент, если нет самой кампании | файлов кампании
            if (loader.exists(MRGSAdvertisingUtils.getCacheDir(context), campaign)) {
                return true;
            } else {
                // Файлов не существует. Чистим ассеты кампании
                deleteCampaignResources(campaign);
                campaign = null;
            }
        }
        return false;
    }

    /**
     * Показываем контент.
     */
    @Override
    public void showContent() {
        showContent("");
    }

    @Override
    public void showContent(String placementId) {
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(AdsDiagnostic.class).showContent();
        // The current activity is passed unchecked to whichever controller runs the show.
        Activity activity = MRGService.getInstance().getCurrentActivity();

        if (canShowContent() && campaign != null) {
            // Registered before the show so the completion broadcast is caught, and only when a
            // campaign is shown. Unregistering first keeps one registration when showContent is
            // called repeatedly.
            registerReceiver();
            // Playable campaigns go to their own controller; every other type is split into video
            // or static in showCampaign.
            if (campaign.getType() == MRGSAdvertisingCampaign.ContentType.PLAYABLE) {
                showPlayableCampaign(activity, placementId);
            } else {
                showCampaign(activity, placementId);
            }
        }
    }

    private void showPlayableCampaign(Activity activity, String placementId) {
        // Запоминаем рекламу, которую начали показывать
        saveShowCampaign();
        PlayableAdsController.showAds(activity, campaign, placementId);
    }

    private void showCampaign(Activity activity, String placementId) {
        // Запоминаем рекламу, которую начали показывать
        saveShowCampaign();
        // запускаем контроллеры
        if (campaign.getType().equals(MRGSAdvertisingCampaign.ContentType.VIDEO)) {
            // Each impression link is only logged as valid or invalid by the web URL pattern; the
            // full list, including ones that fail the match, is then handed to the tracking link
            // manager.
            for (String impLink : campaign.getImpressionLinks()) {
                if (Patterns.WEB_URL.matcher(impLink).matches()) {
                    Log.w("Cross-promo","ImpressionLinks will be sent: " + impLink);
                } else {
                    Log.w("Cross-promo","ImpressionLinks error, invalid link: " + impLink);
                }
            }
            AdTrackingLinkManager.INSTANCE.addLinks(activity, campaign.getImpressionLinks());
            VideoAdsController.showAds(activity, campaign, placementId);
        } else {
            StaticAdsController.showAds(activity, campaign, placementId);
        }
    }

    private void registerReceiver() {
        // Unregistering a receiver that is not registered has no effect in LocalBroadcastManager,
        // so this is harmless on the first show.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);
        IntentFilter intentFilter = new IntentFilter("games.my.mrgs.advertising.callback");
        LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver, intentFilter);
    }

    private void unRegisterReceiver() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);
    }

    /**
     * fromMRGSMap may return null, which processCampaign logs and ignores.
     */
    public void processContentCheck(MRGSMap data) {
        processCampaign(MRGSAdvertisingCampaign.fromMRGSMap(data));
    }

    public void processCampaign(MRGSAdvertisingCampaign campaign) {
        // A new campaign replaces the stored one. The suitable image path is used only in the log
        // line; the loader decides which files to download into the cache dir.
        if (campaign != null) {
            this.campaign = campaign;

            final MRGSPair<String, String> suitableImagePath = MRGSAdvertisingUtils.getSuitableImagePath(campaign,
                    MRGSDevice.getInstance().getApplicationWidth(),
                    MRGSDevice.getInstance().getApplicationHeight());

            MRGSLog.d("MRGSAdvertising processContent for campaign: " +
                    suitableImagePath.second + ", id: " + this.campaign.getId() +
                    ", url: " + suitableImagePath.first);
            // Здесь непосредственно загружаем рекламу целиком
            final File cacheDir = MRGSAdvertisingUtils.getCacheDir(context);
            loader.loadContent(this.campaign, cacheDir);
        } else {
            MRGSLog.d("MRGSAdvertising processContent for campaign: empty or incorrect");
        }
    }

    private void deleteCampaignResources(MRGSAdvertisingCampaign campaign) {
        final File cacheDir = MRGSAdvertisingUtils.getCacheDir(context);
        loader.removeContent(campaign, cacheDir);
    }


    /**
     * When isUncompleted is true the stored show id is kept, so the next loadContent reports the
     * campaign as closed. The show delegate is told the result even when no campaign is stored.
     */
    private void campaignComplete(boolean isSkipped, boolean isUncompleted) {
        if (campaign != null) {
            if (!isUncompleted) {
                resetShowCampaign();
            }
            MRGSLog.d("MRGSAdvertising campaignComplete id: " + campaign.getId() + " skipped: " + isSkipped);
            deleteCampaignResources(campaign);
            if (showDelegate != null) {
                showDelegate.onAdvertisingFinished(isSkipped);
            }
            campaign = null;
        } else if (showDelegate != null) {
            showDelegate.onAdvertisingFinished(isSkipped);
        }
    }

    @Override
    public void onContentLoaded() {
        MRGSLog.vp("MRGSAdvertising content loaded");
        // If the loader reports too few assets for a show, the load delegate hears nothing from
        // this callback.
        if (loader.isContentAvailable()) { // Получено достаточно ассетов для показа
            MRGSThreadUtil.runOnUiThread(() -> {
                if (loadDelegate != null) {
                    loadDelegate.onAdvertisingLoaded();
                }
            });
        }
    }

    @Override
    public void onContentLoadingFailed(FileLoader.LoadingStatus loadingStatus) {
        MRGSLog.error("MRGSAdvertising can not load content " + loadingStatus);
        // Unlike onLoadingError, this keeps the campaign and leaves lastUpdateTime unchanged.
        MRGSThreadUtil.runOnUiThread(() -> {
            if (loadDelegate != null) {
                loadDelegate.onAdvertisingLoadingError();
            }
        });
    }

    /**
     * Registered in showContent and unregistered after any intent it receives, so each
     * registration handles at most one completion broadcast.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null &&
                    intent.getAction().equals("games.my.mrgs.advertising.callback")) {
                lastUpdateTime = 0; // Нам нужно делать запрос на сервер после показа рекламы
                // Both extras default to false, so a broadcast without them counts as a finished,
                // not skipped, show.
                final boolean isSkipped = intent.getBooleanExtra("games.my.mrgs.advertising.callback.skipped", false);
                final boolean isUncompleted = intent.getBooleanExtra("games.my.mrgs.advertising.callback.uncompleted", false);
                campaignComplete(isSkipped, isUncompleted);
            }
            unRegisterReceiver();
        }
    };

    public void onLoadingError() {
        // The campaign is dropped without deleting its cached files.
        campaign = null;
        lastUpdateTime = MRGS.timeUnix(); // В случае если произошла ошибка мы не должны повторно делать запрос на сервер
        MRGSThreadUtil.runOnUiThread(() -> {
            if (loadDelegate != null) {
                loadDelegate.onAdvertisingLoadingError();
            }
        });
    }

    /**
     * Deletes the cached files and drops the campaign, so showContent does nothing until another
     * campaign is processed and loaded.
     */
    public void releaseMemory() {
        if (campaign != null) {
            deleteCampaignResources(campaign);
            campaign = null;
        }
    }

    /**
     * Null when no campaign is held; set by processCampaign and cleared by completion, loading
     * errors, releaseMemory and canShowContent when files are missing.
     */
    private MRGSAdvertisingCampaign campaign;
    private MRGSAdvertisingLoader loader;
    // Методы обратной связи для пользователя.
    private LoadDelegate loadDelegate;
    private ShowDelegate showDelegate;
    /**
     * Sent as checkOnlyVideo on each check request.
     */
    private boolean onlyVideo;
    private final int id;
}
