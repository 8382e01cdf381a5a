/*
 * Binds each loaded campaign's cached banner file into a BannerViewHolder, on top of
 * PlaceholderAdapter's binding. The list is the one ShowcaseActivity got from getBanners, so
 * positions index it directly, and clicks are reported by position through the inherited click
 * listener.
 */
package games.my.mrgs.showcase.internal.ui.showcase;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;

import androidx.annotation.NonNull;

import games.my.mrgs.showcase.R;
import games.my.mrgs.showcase.internal.data.Campaign;
import games.my.mrgs.showcase.internal.data.PlaceholderAdapter;
import games.my.mrgs.showcase.internal.ui.graphics.ShadowBitmapDrawable;
import games.my.mrgs.showcase.internal.ui.graphics.ShadowBitmapDrawableFactory;
import games.my.mrgs.showcase.internal.utils.AdsImageUtils;
import games.my.mrgs.utils.MRGSImageUtils;

import java.util.List;

/**
 * The loaded banners, each sized like a placeholder; an unreadable banner keeps the placeholder.
 */
public class BannerAdapter extends PlaceholderAdapter {
    private final List<Campaign> campaigns;

    public BannerAdapter(@NonNull List<Campaign> campaigns) {
        this.campaigns = campaigns;
    }

    @Override
    public void onBindViewHolder(@NonNull BannerViewHolder holder, int position) {
        // Runs first, so the row starts from the placeholder binding and the banner only replaces
        // its image afterwards.
        super.onBindViewHolder(holder, position);
        Resources resources = holder.itemView.getResources();
        String path = AdsImageUtils.getBannerFile(holder.itemView.getContext(), campaigns.get(position).getId()).getAbsolutePath();
        // The file's own dimensions are read first, so the decoder can scale from them to
        // bitmapWidth by bitmapHeight.
        Rect size = MRGSImageUtils.getBitmapSize(path);
        Bitmap bitmap = MRGSImageUtils.loadScaledBitmapFromFilePath(path, size.width(), size.height(), bitmapWidth, bitmapHeight);
        // On a null bitmap, the row keeps what the placeholder binding set.
        if (bitmap == null) {
            return;
        }
        // Below Android P, the banner is set as a plain bitmap, with no rounded corners and no
        // shadow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ShadowBitmapDrawable drawable = ShadowBitmapDrawableFactory.create(resources, bitmap, R.drawable.mrgs_banner_placeholder);
            drawable.setCornerRadius(resources.getDimensionPixelSize(R.dimen.mrgs_showcase_banner_corner_radius));
            holder.bannerView.setImageDrawable(drawable);
        } else {
            holder.bannerView.setImageBitmap(bitmap);
        }
    }

    @Override
    public int getItemCount() {
        return campaigns.size();
    }
}
