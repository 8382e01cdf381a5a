/*
 * Maps a campaign to its paths in the cache and picks which banner size to use. Every path goes
 * through file(), so the loader, the controller and the getters all agree on cacheDir/<id>/<name>.
 * The getters return null for files not yet on disk, except getPlayableAdsLocalFilePath, which
 * always returns the path.
 */
package games.my.mrgs.advertising.internal;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.utils.MRGSPair;

import java.io.File;

/**
 * Where a campaign's files live: cacheDir/&lt;campaign id&gt;/ holds "image", "background", and
 * "index.html" (playable) or "video".
 */
public final class MRGSAdvertisingUtils {
    private MRGSAdvertisingUtils() {
    }

    @NonNull
    public static File getCacheDir(Context context) {
        // mkdirs() may return false when the folder already exists; its result is ignored, and the
        // path is returned either way.
        final File dir = new File(context.getCacheDir(), "mrgs_advertising");
        dir.mkdirs();
        return dir;
    }

    /**
     * The banner size that fits the app's orientation best: first = its url, second = a label for
     * the log. Both are empty when the campaign has no image.
     */
    @NonNull
    public static MRGSPair<String, String> getSuitableImagePath(MRGSAdvertisingCampaign campaign, int appWidth, int appHeight) {
        // The first image whose orientation matches the app's wins; otherwise the first image in
        // the list is used. For an app of 1080x1920 with images [1024x768, 768x1024], the first
        // image is kept as the fallback and the second matches, so the second is returned. A
        // square image counts as portrait, because width > height is false.
        MRGSAdvertisingCampaign.Image best = null;
        for (MRGSAdvertisingCampaign.Image image : campaign.getImages()) {
            if ((image.width > image.height) == (appWidth > appHeight)) {
                best = image;
                break;
            }
            if (best == null) {
                best = image;
            }
        }
        return best == null ? new MRGSPair<>("", "")
                : new MRGSPair<>(best.url, campaign.getId() + " " + best.width + "x" + best.height);
    }

    @Nullable
    public static String getImageLocalFilePath(File cacheDir, MRGSAdvertisingCampaign campaign) {
        return existing(file(cacheDir, campaign, "image"));
    }

    /**
     * Unlike the other getters, this one does not check that the file exists.
     */
    public static String getPlayableAdsLocalFilePath(File cacheDir, MRGSAdvertisingCampaign campaign) {
        return file(cacheDir, campaign, "index.html").getAbsolutePath();
    }

    @Nullable
    public static String getVideoLocalFilePath(File cacheDir, MRGSAdvertisingCampaign campaign) {
        return existing(file(cacheDir, campaign, "video"));
    }

    @Nullable
    public static String getPlayableAdsBackground(File cacheDir, MRGSAdvertisingCampaign campaign) {
        return existing(file(cacheDir, campaign, "background"));
    }

    @NonNull
    static File campaignDir(File cacheDir, MRGSAdvertisingCampaign campaign) {
        // The campaign id is used as the folder name as it is.
        return new File(cacheDir, campaign.getId());
    }

    @NonNull
    static File file(File cacheDir, MRGSAdvertisingCampaign campaign, String name) {
        return new File(campaignDir(cacheDir, campaign), name);
    }

    private static String existing(File file) {
        return file.exists() ? file.getAbsolutePath() : null;
    }
}
