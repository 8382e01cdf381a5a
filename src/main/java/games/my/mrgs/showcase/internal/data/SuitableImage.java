/*
 * Immutable value holding an image URL, its expected hash and an integer resolution, all fixed at
 * construction.
 */
package games.my.mrgs.showcase.internal.data;

import androidx.annotation.NonNull;

public class SuitableImage {

  @NonNull public final String url;

  @NonNull public final String hash;

  public final int resolution;

  public SuitableImage( @NonNull String url, @NonNull String hash, int resolution ){
    this.url = url;
    this.hash = hash;
    this.resolution = resolution;
  }
}
