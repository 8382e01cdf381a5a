/*
 * Exercises the showcase module against ServerStub: loading banners and their title, showing them
 * in ShowcaseActivity, clearing loaded data and cache, and FileLoader's job queue. Each test
 * starts the SDK and nulls the private static instance field by reflection so getInstance builds a
 * fresh showcase. Tests that null it again mid-test check what a new instance restores from
 * storage. loaded() waits on the new-content listener, and open() takes the intent showContent
 * starts and builds the activity from it through Robolectric.
 */
package games.my.mrgs.showcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import games.my.mrgs.TestSdk;
import games.my.mrgs.showcase.internal.data.FileLoader;
import games.my.mrgs.showcase.internal.data.PlaceholderAdapter;
import games.my.mrgs.showcase.internal.ui.showcase.BannerAdapter;
import games.my.mrgs.showcase.internal.ui.showcase.BannerViewHolder;
import games.my.mrgs.showcase.internal.ui.showcase.ShowcaseActivity;
import games.my.mrgs.showcase.internal.utils.AdsImageUtils;
import games.my.mrgs.stub.ServerStub;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MRGSShowcaseTest {
    @Before
    public void setUp() throws Exception {
        TestSdk.start();
        TestSdk.setStatic(MRGSShowcase.class, "instance", null);
    }

    private static File banner(int n) {
        // Where the showcase keeps the banner file for id test-app-n; the tests expect the
        // server's two banners as ids 1 and 2.
        return AdsImageUtils.getBannerFile(TestSdk.context(), "test-app-" + n);
    }

    /** The showcase once the server's banners are loaded. */
    private static MRGSShowcase loaded() throws Exception {
        // Starts at -1 so the wait can tell no call from a call with 0, and the assertion then
        // demands the listener was given 0.
        AtomicInteger told = new AtomicInteger(-1);
        MRGSShowcase showcase = MRGSShowcase.getInstance();
        showcase.setNewContentListener(told::set);
        TestSdk.idleUntil(() -> told.get() >= 0);
        assertEquals(0, told.get());
        return showcase;
    }

    private static ShowcaseActivity open(MRGSShowcase showcase) {
        showcase.showContent();
        // showContent starts the activity through the application, and Robolectric records the
        // intent instead of launching it, so the test builds the activity from that intent itself.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ShowcaseActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume so its views exist.
        return Robolectric.buildActivity(ShowcaseActivity.class, intent).setup().get();
    }

    @Test
    public void loadsBannersAndTitleAndReportsStaleFile() throws Exception {
        ServerStub server = TestSdk.server();
        // Seeds banner 1's file with content that won't match the server's copy, so loading must
        // replace it and report the hash mismatch.
        banner(1).getParentFile().mkdirs();
        Files.write(banner(1).toPath(), "stale".getBytes(StandardCharsets.UTF_8));

        MRGSShowcase showcase = loaded();

        assertTrue(showcase.canShowContent());
        assertTrue(banner(2).exists());
        assertFalse("stale".equals(new String(Files.readAllBytes(banner(1).toPath()), StandardCharsets.UTF_8)));
        // The server records the mismatch report, which names the banner's id.
        assertTrue(server.await("localHashCheckingError", 5000).body.contains("test-app-1"));
        assertNotNull(server.await("GET /showcase/title/?appId=test-app&locale=", 5000));

        // The next start shows the stored list before the server answers.
        TestSdk.setStatic(MRGSShowcase.class, "instance", null);
        assertTrue(MRGSShowcase.getInstance().canShowContent());
    }

    @Test
    public void showContentListsBannersOpensLinkAndFinishes() throws Exception {
        MRGSShowcase showcase = loaded();
        AtomicBoolean finished = new AtomicBoolean();
        showcase.setShowListener(() -> finished.set(true));

        ShowcaseActivity activity = open(showcase);
        RecyclerView list = activity.findViewById(R.id.mrgs_showcase_list);
        assertTrue(list.getAdapter() instanceof BannerAdapter);
        assertEquals(2, list.getAdapter().getItemCount());

        // Position 0 is banner test-app-1, whose click below opens its store link.
        BannerViewHolder holder = (BannerViewHolder) list.findViewHolderForAdapterPosition(0);
        // The server's square banner, not the 16:9 placeholder.
        assertEquals(holder.bannerView.getDrawable().getIntrinsicWidth(), holder.bannerView.getDrawable().getIntrinsicHeight());
        holder.itemView.performClick();
        // The click starts an ACTION_VIEW intent from the activity, which Robolectric records
        // rather than resolves.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://store.invalid/test-app-1", view.getDataString());

        // The show listener fires only when the close button finishes the activity, not on a
        // banner click.
        assertFalse(finished.get());
        activity.findViewById(R.id.mrgs_showcase_close).performClick();
        assertTrue(activity.isFinishing());
        assertTrue(finished.get());
    }

    @Test
    public void clearDropsLoadedListAndFiles() throws Exception {
        MRGSShowcase showcase = loaded();
        assertTrue(banner(1).exists());

        // clearLoadedData drops the in-memory list but keeps files; with no list, the opened
        // activity falls back to PlaceholderAdapter with three items.
        showcase.clearLoadedData();
        assertFalse(showcase.canShowContent());
        assertTrue(banner(1).exists());
        RecyclerView list = open(showcase).findViewById(R.id.mrgs_showcase_list);
        assertTrue(list.getAdapter() instanceof PlaceholderAdapter);
        assertEquals(3, list.getAdapter().getItemCount());

        // clearCache deletes the banner files and the stored list, so a fresh instance has nothing
        // to show.
        showcase.clearCache();
        assertFalse(banner(1).exists());
        assertFalse(banner(2).exists());
        TestSdk.setStatic(MRGSShowcase.class, "instance", null);
        assertFalse(MRGSShowcase.getInstance().canShowContent());
    }

    @Test
    public void cachedFileDoesNotStopTheNextDownload() throws Exception {
        // Runs FileLoader directly: the first load caches a, then a second load under the same
        // rule with a and b must still download b and report OK instead of stopping at the cached
        // a.
        File dir = TestSdk.context().getCacheDir();
        FileLoader.Job first = new FileLoader.Job("showcase/banner/a", new File(dir, "a"), "");
        FileLoader.Job second = new FileLoader.Job("showcase/banner/b", new File(dir, "b"), "");
        AtomicReference<Object> result = new AtomicReference<>();
        FileLoader.FileLoadingDelegate delegate = new FileLoader.FileLoadingDelegate() {
            @Override
            public void onContentLoaded(String id) {
                result.set(FileLoader.LoadingStatus.OK);
            }

            @Override
            public void onContentLoadingFailed(String id, FileLoader.LoadingStatus status) {
                result.set(status);
            }
        };
        FileLoader.load("rule", Arrays.asList(first), delegate);
        TestSdk.idleUntil(() -> result.get() != null);
        // Cleared so the next wait sees only the second load's result.
        result.set(null);

        FileLoader.load("rule", Arrays.asList(first, second), delegate);
        TestSdk.idleUntil(() -> result.get() != null);
        assertEquals(FileLoader.LoadingStatus.OK, result.get());
        assertTrue(new File(dir, "b").exists());
    }
}
