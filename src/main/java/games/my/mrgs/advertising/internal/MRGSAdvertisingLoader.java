/*
 * Fetches a campaign's files into its cache folder on a background thread and reports the result
 * to the delegate. files() decides which files a campaign needs, and both exists() and
 * loadContent() use it, so a campaign counts as cached only when every required file is on disk;
 * optional files never block. A failed required download wipes the campaign folder through
 * removeContent() before the delegate is told. contentAvailable is written on the worker thread
 * and read from others.
 */
package games.my.mrgs.advertising.internal;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Downloads the files a campaign's type needs (static: the banner; playable: the page and,
 * if any, its background; video: the clip and, if any, its end-card banner) and tells the delegate
 * from a background thread.
 */
public class MRGSAdvertisingLoader {
    /**
     * Both methods run on the background thread, not the caller's. Each loadContent run ends in at
     * most one of them.
     */
    public interface MRGSAdvertisingLoadingDelegate {
        void onContentLoaded();

        /**
         * status is the first non-OK status of a required file, or INVALID_REQUEST when that
         * file's url was empty.
         */
        void onContentLoadingFailed(FileLoader.LoadingStatus status);
    }

    private final MRGSAdvertisingLoadingDelegate delegate;
    /**
     * volatile so a read on another thread sees the value the worker thread wrote.
     */
    private volatile boolean contentAvailable;

    public MRGSAdvertisingLoader(MRGSAdvertisingLoadingDelegate delegate) {
        this.delegate = delegate;
    }

    /** True once every file the last loaded campaign needs has been downloaded. */
    public boolean isContentAvailable() {
        return contentAvailable;
    }

    /**
     * Only required files are checked, so a missing background or end-card image still counts as
     * present. An empty required list yields true.
     */
    public boolean exists(File cacheDir, MRGSAdvertisingCampaign campaign) {
        for (String name : files(campaign, true).keySet()) {
            if (!MRGSAdvertisingUtils.file(cacheDir, campaign, name).exists()) {
                return false;
            }
        }
        return true;
    }

    public void loadContent(MRGSAdvertisingCampaign campaign, File cacheDir) {
        // Cleared before the worker starts, so isContentAvailable() reports false for the whole
        // download.
        contentAvailable = false;
        MRGSThreadUtil.invokeInBackground(() -> {
            // true comes first, so all required files are fetched first, and a required failure
            // returns before any optional file is tried.
            for (boolean required : new boolean[]{true, false}) {
                for (Map.Entry<String, String> job : files(campaign, required).entrySet()) {
                    // An empty url never reaches FileLoader; it counts as INVALID_REQUEST.
                    final FileLoader.LoadingStatus status = MRGSStringUtils.isEmpty(job.getValue())
                            ? FileLoader.LoadingStatus.INVALID_REQUEST
                            : FileLoader.load(job.getValue(), MRGSAdvertisingUtils.file(cacheDir, campaign, job.getKey()));
                    // Optional failures are only logged and the loop goes on; for example, a
                    // playable whose background fails to load still ends in onContentLoaded.
                    if (status != FileLoader.LoadingStatus.OK && required) {
                        removeContent(campaign, cacheDir);
                        delegate.onContentLoadingFailed(status);
                        return;
                    }
                    MRGSLog.d("MRGSAdvertisingLoader " + campaign.getId() + "/" + job.getKey() + ": " + status);
                }
            }
            // Set before the delegate call, so the delegate already sees isContentAvailable() as
            // true.
            contentAvailable = true;
            delegate.onContentLoaded();
        });
    }

    /**
     * Deletes the entries directly inside the campaign folder, then the folder itself. listFiles()
     * returns null when the folder is missing, and then only the folder delete is tried.
     */
    public void removeContent(MRGSAdvertisingCampaign campaign, File cacheDir) {
        contentAvailable = false;
        final File dir = MRGSAdvertisingUtils.campaignDir(cacheDir, campaign);
        final File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        dir.delete();
    }

    /** File name -> url of the files the campaign's type needs (required) or may show (optional). */
    private static Map<String, String> files(MRGSAdvertisingCampaign campaign, boolean required) {
        final Map<String, String> files = new LinkedHashMap<>();
        // The banner is picked for the app's current width and height (see getSuitableImagePath);
        // it is "" when the campaign has no images.
        final String image = MRGSAdvertisingUtils.getSuitableImagePath(campaign,
                MRGSDevice.getInstance().getApplicationWidth(), MRGSDevice.getInstance().getApplicationHeight()).first;
        switch (campaign.getType()) {
            case STATIC:
                if (required) files.put("image", image);
                break;
            case PLAYABLE:
                if (required) files.put("index.html", campaign.getContentUrl());
                else if (MRGSStringUtils.isNotEmpty(campaign.getBackgroundUrl())) files.put("background", campaign.getBackgroundUrl());
                break;
            case VIDEO:
                if (required) files.put("video", campaign.getContentUrl());
                else if (MRGSStringUtils.isNotEmpty(image)) files.put("image", image);
                break;
        }
        return files;
    }
}
