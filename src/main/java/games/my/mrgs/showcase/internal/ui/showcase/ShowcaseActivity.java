/*
 * Shows the showcase and rebuilds its list whenever content is published. onCreate registers
 * update as the showcase's screen runnable so publish can refresh this screen, and onDestroy
 * clears that registration. finish tells the showcase the screen closed, which reaches the show
 * listener.
 */
package games.my.mrgs.showcase.internal.ui.showcase;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.showcase.MRGSShowcase;
import games.my.mrgs.showcase.R;
import games.my.mrgs.showcase.internal.MRGSShowcaseImpl;
import games.my.mrgs.showcase.internal.data.Campaign;
import games.my.mrgs.showcase.internal.data.PlaceholderAdapter;

import java.util.List;

/**
 * The showcase screen: the title over a row of banners (placeholders until content is loaded).
 * A banner click opens its link; closing ends the show.
 */
public class ShowcaseActivity extends Activity {
    private MRGSShowcaseImpl showcase;
    private ImageView title;
    private RecyclerView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mrgs_showcase);
        showcase = (MRGSShowcaseImpl) MRGSShowcase.getInstance();
        title = findViewById(R.id.mrgs_showcase_title);
        list = findViewById(R.id.mrgs_showcase_list);
        list.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        findViewById(R.id.mrgs_showcase_close).setOnClickListener(v -> finish());
        showcase.setScreen(this::update);
        update();
    }

    /**
     * Rebuilds from scratch on every call and replaces the adapter, since publish calls this
     * whenever a new list is ready.
     */
    private void update() {
        title.setImageBitmap(showcase.getTitleImage());
        List<Campaign> campaigns = showcase.getBanners();
        // When no banner is cached yet, placeholder rows stay until a later publish.
        if (campaigns.isEmpty()) {
            list.setAdapter(new PlaceholderAdapter());
            return;
        }
        BannerAdapter adapter = new BannerAdapter(campaigns);
        // Maps the clicked position back into the same campaigns list the adapter shows.
        adapter.setOnItemClickListener(position -> open(campaigns.get(position).getLink()));
        list.setAdapter(adapter);
    }

    private void open(String link) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } catch (ActivityNotFoundException e) {
            // Reached when no installed app handles the link; the error is logged and the screen
            // stays open.
            MRGSLog.error("MRGSShowcase can't open " + link);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish, so the close button and any other finish call both notify the
        // showcase.
        showcase.onScreenClosed();
    }

    @Override
    protected void onDestroy() {
        // Cleared before teardown, so a later publish does not refresh a destroyed activity.
        showcase.setScreen(null);
        super.onDestroy();
    }
}
