/*
 * Pairs a bitmap with the quality level it was made at; defaultImage returns one shared instance
 * with both fields null, while newImage wraps a given pair in a new object.
 */
package games.my.mrgs.showcase.internal.data;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import games.my.mrgs.showcase.internal.utils.AdsImageUtils;

/* package */ class Image {

  @NonNull
  private static final Image DEFAULT_IMAGE = new Image( null, null );

  final Bitmap bitmap;

  final AdsImageUtils.QUALITY quality;

  private Image( Bitmap bitmap, AdsImageUtils.QUALITY quality ){
    this.bitmap = bitmap;
    this.quality = quality;
  }

  @NonNull
  public static Image defaultImage(){
    // Returns the same instance on every call.
    return DEFAULT_IMAGE;
  }

  @NonNull
  public static Image newImage( @NonNull Bitmap bitmap, @NonNull AdsImageUtils.QUALITY quality ){
    return new Image( bitmap, quality );
  }
}
