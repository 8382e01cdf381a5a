/*
 * Keeps the banner list in two stages: incoming is a list whose banner files are still
 * downloading, and loaded is the last one published, restored from shared preferences at
 * construction. A successful server answer moves to the UI thread, and each campaign's banner is
 * queued with FileLoader while the loading set tracks outstanding ids. When the set empties,
 * publish stores the list, refreshes an open ShowcaseActivity through the screen runnable and
 * tells the content listener. Readers see only loaded, filtered by what is on disk.
 */
package games.my.mrgs.showcase.internal;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.internal.api.Call;
import games.my.mrgs.internal.api.Callback;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.showcase.MRGSShowcase;
import games.my.mrgs.showcase.internal.data.Campaign;
import games.my.mrgs.showcase.internal.data.FileLoader;
import games.my.mrgs.showcase.internal.data.RollerAds;
import games.my.mrgs.showcase.internal.data.TitleManager;
import games.my.mrgs.showcase.internal.data.storage.CampaignEntity;
import games.my.mrgs.showcase.internal.data.storage.RollerAdsEntity;
import games.my.mrgs.showcase.internal.ui.showcase.ShowcaseActivity;
import games.my.mrgs.showcase.internal.utils.AdsImageUtils;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSSharedPreferences;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Starts with the banner list stored by the last run, then asks the server for the current one,
 * downloads its banners and the title, and keeps the campaigns whose banner loaded. Listeners and
 * the file loader's delegate run on the main thread.
 */
public class MRGSShowcaseImpl extends MRGSShowcase implements FileLoader.FileLoadingDelegate {
    /** The type onNewContent gets: the only content so far is the banner list. */
    private static final int CONTENT_BANNERS = 0;
    /**
     * Shared-preferences key holding RollerAdsEntity JSON; publish writes it and the constructor
     * reads it.
     */
    private static final String KEY_ROLLER_ADS = "rollerAds";

    private final Context context;
    private final TitleManager titleManager = new TitleManager("showcase/title/");
    /**
     * Ids of the current round whose banner result has not come back yet; a callback whose id is
     * not in the set does nothing.
     */
    private final Set<String> loading = new HashSet<>();
    /**
     * Volatile so a reader on another thread sees the list publish wrote last.
     */
    @Nullable
    private volatile RollerAds loaded;
    @Nullable
    private RollerAds incoming;
    @Nullable
    private OnNewContentListener newContentListener;
    @Nullable
    private OnShowListener showListener;
    @Nullable
    private Runnable screen;

    public MRGSShowcaseImpl(@NonNull Context appContext) {
        context = appContext;
        // A missing or unreadable stored value gives null, so loaded stays null until the first
        // publish.
        RollerAdsEntity saved = RollerAdsEntity.fromJson(prefs().getString(KEY_ROLLER_ADS, null));
        loaded = saved != null ? RollerAds.fromRollerAdsEntity(saved) : null;
        loadContent();
    }

    private void loadContent() {
        String url = ((MRGServiceImpl) MRGService.getInstance()).getHost()
                .makeEndpoint(MRGSApplication.getInstance().getAppId(), "showcase/");
        // On a failed request or a bad answer, only a log line is written, and loaded and incoming
        // keep their values.
        TransferManager.requestAsync(new HttpRequest.Builder().url(url).get().build(), new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                MRGSLog.error("MRGSShowcase roller ads request failed: " + e);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull HttpResponse response) {
                // A non-success status and a body that does not parse as a map both end up as null
                // here.
                MRGSMap data = response.isSuccessful() ? MRGSJson.mapWithString(response.body()) : null;
                if (data == null) {
                    MRGSLog.error("MRGSShowcase roller ads request answered " + response.code());
                    return;
                }
                RollerAds rollerAds = RollerAds.fromMRGSMap(data);
                // loadFiles changes incoming and loading, so it runs on the UI thread.
                MRGSThreadUtil.runOnUiThread(() -> loadFiles(rollerAds));
            }
        });
        titleManager.loadTitleImageFile();
    }

    private void loadFiles(@NonNull RollerAds rollerAds) {
        incoming = rollerAds;
        // A new round replaces any pending one: incoming is overwritten and the earlier round's
        // outstanding ids are dropped.
        loading.clear();
        for (Campaign campaign : rollerAds.getCampaigns()) {
            loading.add(campaign.getId());
            File banner = AdsImageUtils.getBannerFile(context, campaign.getId());
            FileLoader.load(campaign.getId(),
                    Collections.singletonList(new FileLoader.Job(campaign.getBannerUrl(), banner, campaign.getBannerHash())), this);
        }
        // With no campaigns, nothing will call back, so the empty list is published at once and
        // replaces the old one.
        if (loading.isEmpty()) {
            publish();
        }
    }

    @Override
    public void onContentLoaded(String id) {
        // Publishes only when this call removed the last outstanding id. For example, with ids a,
        // b and c, results for a and b leave c pending, and the result for c triggers publish.
        if (loading.remove(id) && loading.isEmpty()) {
            publish();
        }
    }

    @Override
    public void onContentLoadingFailed(String id, FileLoader.LoadingStatus status) {
        MRGSLog.d("MRGSShowcase banner of campaign " + id + " failed to load: " + status);
        // An id that is not outstanding is ignored, so a repeated or stale failure cannot remove a
        // campaign.
        if (!loading.remove(id)) {
            return;
        }
        // Drops the first campaign with this id, so the published list holds only campaigns whose
        // banner loaded; with a, b and c where b fails, a and c are published.
        List<Campaign> campaigns = incoming.getCampaigns();
        for (int i = 0; i < campaigns.size(); i++) {
            if (campaigns.get(i).getId().equals(id)) {
                incoming.removeCampaign(i);
                break;
            }
        }
        if (loading.isEmpty()) {
            publish();
        }
    }

    /**
     * Moves incoming into loaded and stores it so the next start begins from it, then refreshes
     * any open screen; the listener hears about it only when at least one campaign remains.
     */
    private void publish() {
        RollerAds rollerAds = incoming;
        incoming = null;
        loaded = rollerAds;
        List<CampaignEntity> entities = new ArrayList<>();
        for (Campaign campaign : rollerAds.getCampaigns()) {
            entities.add(campaign.toCampaignEntity());
        }
        prefs().edit().putString(KEY_ROLLER_ADS, new RollerAdsEntity(rollerAds.getId(), entities).toJson()).apply();
        if (screen != null) {
            screen.run();
        }
        if (newContentListener != null && rollerAds.getCampaignsSize() > 0) {
            newContentListener.onNewContent(CONTENT_BANNERS);
        }
    }

    /**
     * The loaded campaigns whose banner file is in the cache.
     */
    @NonNull
    public List<Campaign> getBanners() {
        // Checks each file on disk at call time, so after clearCache this list is empty even
        // though loaded still holds campaigns.
        List<Campaign> banners = new ArrayList<>();
        RollerAds rollerAds = loaded;
        if (rollerAds != null) {
            for (Campaign campaign : rollerAds.getCampaigns()) {
                if (AdsImageUtils.getBannerFile(context, campaign.getId()).exists()) {
                    banners.add(campaign);
                }
            }
        }
        return banners;
    }

    @Nullable
    public Bitmap getTitleImage() {
        return titleManager.getTitleImage();
    }

    /** The open screen's refresh, run when new content is loaded; null when none is open. */
    public void setScreen(@Nullable Runnable screen) {
        this.screen = screen;
    }

    public void onScreenClosed() {
        if (showListener != null) {
            showListener.onShowFinished();
        }
    }

    @Override
    public void setNewContentListener(OnNewContentListener listener) {
        newContentListener = listener;
    }

    @Override
    public void setShowListener(OnShowListener listener) {
        showListener = listener;
    }

    @Override
    public boolean canShowContent() {
        // True only when at least one loaded campaign has its banner file on disk.
        return !getBanners().isEmpty();
    }

    /**
     * Opens the showcase screen; it shows placeholders until banners are loaded.
     */
    @Override
    public void showContent() {
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a context that is not an
        // Activity.
        context.startActivity(new Intent(context, ShowcaseActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    public void clearCache() {
        // Removes the cached files but keeps loaded and the stored list.
        delete(AdsImageUtils.getCacheDir(context));
    }

    @Override
    public void clearLoadedData() {
        // Drops both lists and the stored JSON but leaves the cached files. A round still
        // downloading is abandoned, because its callbacks no longer find their ids.
        loaded = null;
        incoming = null;
        loading.clear();
        prefs().edit().remove(KEY_ROLLER_ADS).apply();
    }

    private SharedPreferences prefs() {
        return MRGSSharedPreferences.newInstance(context, "MRGSShowcase");
    }

    /**
     * Depth first: children are deleted before their directory, which must be empty to delete;
     * listFiles returns null for a plain file, which ends the recursion.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
