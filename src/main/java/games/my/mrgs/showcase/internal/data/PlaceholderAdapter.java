/*
 * Shows three fixed placeholder banner cards in a list, sized from the parent the first time a
 * view holder is created. Each card's width is computed once from the parent height and a ratio
 * resource, then reused for every later holder, while the height fills the parent. On binding,
 * Android P and later draws the placeholder as a rounded, shadowed bitmap drawable, and older
 * versions use an elevated view with a rounded-corner background resource.
 */
package games.my.mrgs.showcase.internal.data;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;

import games.my.mrgs.showcase.R;
import games.my.mrgs.showcase.internal.common.ClickableRecyclerAdapter;
import games.my.mrgs.showcase.internal.ui.graphics.ShadowBitmapDrawable;
import games.my.mrgs.showcase.internal.ui.graphics.ShadowBitmapDrawableFactory;
import games.my.mrgs.showcase.internal.ui.showcase.BannerViewHolder;

public class PlaceholderAdapter extends ClickableRecyclerAdapter<BannerViewHolder>
{

  protected int bitmapWidth;

  protected int bitmapHeight;

  private boolean hasInitParentDimensions = false;

  private int     maxBannerWidth          = 0;

  @NonNull
  @Override
  public BannerViewHolder onCreateViewHolder( @NonNull ViewGroup parent, int viewType ){
    // Computed only on the first call, so later changes in the parent's size leave the cached
    // width as it was.
    if (!hasInitParentDimensions)
    {
      hasInitParentDimensions = true;
      Context context = parent.getContext();

      boolean isLandscape = parent.getHeight() < parent.getWidth();
      if (isLandscape)
      {
        float maxWidthRatio = ResourcesCompat.getFloat( context.getResources(), R.dimen.mrgs_showcase_banner_max_width_ratio );
        // Landscape multiplies by the ratio and portrait divides by it: with a ratio of 1.5, a
        // landscape parent 600 pixels high gives 900 and a portrait parent 1200 pixels high gives
        // 800.
        maxBannerWidth = (int) (parent.getHeight() * maxWidthRatio);
      }
      else
      {
        float maxWidthRatio = ResourcesCompat.getFloat( context.getResources(), R.dimen.mrgs_showcase_banner_max_width_ratio );
        maxBannerWidth = (int) (parent.getHeight() / maxWidthRatio);
      }
    }

    bitmapWidth = maxBannerWidth;
    // Unlike the width, the height is read from the parent again for every holder.
    bitmapHeight = parent.getHeight();
    BannerViewHolder viewHolder = new BannerViewHolder( parent );
    viewHolder.itemView.setLayoutParams( new LinearLayout.LayoutParams( maxBannerWidth, ViewGroup.LayoutParams.MATCH_PARENT ) );

    return viewHolder;
  }

  @Override
  public void onBindViewHolder( @NonNull BannerViewHolder holder, int position ){
    super.onBindViewHolder( holder, position );
    Context context = holder.itemView.getContext();
    Resources resources = context.getResources();

    // The pixel size is read as an int and widened to a float for setCornerRadius.
    final float cornerRadius = resources.getDimensionPixelSize( R.dimen.mrgs_showcase_banner_corner_radius );
    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ){
      ShadowBitmapDrawable drawable = ShadowBitmapDrawableFactory.create(
          resources, null, R.drawable.mrgs_banner_placeholder
      );

      drawable.setCornerRadius( cornerRadius );
      holder.bannerView.setImageDrawable( drawable );
    } else{
      int shadow = resources.getDimensionPixelSize( R.dimen.mrgs_showcase_banner_shadow_radius );
      ViewCompat.setElevation( holder.bannerView, shadow );
      holder.bannerView.setBackgroundResource( R.drawable.mrgs_banner_placeholder_corner );
    }
  }

  @Override
  public int getItemCount(){
    // Fixed count that does not depend on any data.
    return 3;
  }
}
