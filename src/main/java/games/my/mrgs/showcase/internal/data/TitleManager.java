/*
 * Downloads the showcase title image into a fixed cache file and decodes that file on request.
 * loadTitleImageFile builds a URL carrying the app id, locale and title width, then runs a
 * LoadingTask on a private single-thread executor. The MD5 of the current file is passed as the
 * expected hash, and the delegate only logs the outcome. getTitleImage decodes whatever file is on
 * disk when it is called, so it can run before, during or after a load.
 */
package games.my.mrgs.showcase.internal.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.showcase.internal.utils.AdsImageUtils;
import games.my.mrgs.utils.MRGSFileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class TitleManager
{

  private final Executor executor;

  private final String titleUrl;

  /**
   * <p>Title uses {@link AdsImageUtils#getTitleImageWidth()} and placed in new folder with name "0".
   * Single title image for every campaign.
   */
  private final FileLoader.FileLoadingDelegate titleFileLoadingDelegate = new FileLoader.FileLoadingDelegate() {
    @Override
    public void onContentLoaded( String id )
    {
      MRGSLog.d( "Showcase title image file loading successful" );
    }

    @Override
    public void onContentLoadingFailed( String id, FileLoader.LoadingStatus status )
    {
      MRGSLog.d( "Showcase title image file loading failed with status: " + status );
    }
  };

  public TitleManager( @NonNull String titleUrl )
  {
    this.titleUrl = titleUrl;
    // A single thread runs the load tasks one at a time, in the order they are submitted.
    this.executor = Executors.newSingleThreadExecutor();
  }

  public Bitmap getTitleImage()
  {
    // BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded.
    return BitmapFactory.decodeFile( getTitleFile().getAbsolutePath() );
  }

  public void loadTitleImageFile()
  {
    String id = "0";
    // Appends a query string that starts with "?", giving titleUrl?appId=…&locale=…&size=….
    String titleUrl = this.titleUrl + "?appId=" + MRGSApplication.getInstance().getAppId();
    titleUrl += "&locale=" + getLanguage();
    titleUrl += "&size=" + AdsImageUtils.getTitleImageWidth();

    MRGSLog.d( "Title Load by url: " + titleUrl );

    List<FileLoader.Job> jobs = new ArrayList<>();
    // The hash is empty when no file is cached yet; LoadingTask downloads in that case anyway,
    // because the missing file fails its existence check first.
    jobs.add( new FileLoader.Job( titleUrl, getTitleFile(), getTitleHash() ) );

    new LoadingTask( id, jobs, titleFileLoadingDelegate )
        .executeOnExecutor( executor );
  }

  private File getTitleFile()
  {
    String titleId = "0";
    File titleFolder = new File( AdsImageUtils.getCacheDir( MRGService.getAppContext() ), titleId );
    // The "0" folder is created on every call so that the file can be written into it later.
    titleFolder.mkdirs();
    return new File( titleFolder, "logo_title" );
  }

  //IF FILE NOT EXIST THEN RETURN ""
  private String getTitleHash()
  {
    String absolutePath = getTitleFile().getAbsolutePath();
    if( !MRGSFileManager.existFile( absolutePath ) )
    {
      return "";
    }

    return MRGS.md5File( absolutePath );
  }

  private String getLanguage()
  {
    // Only Russian is passed through; every other device language maps to "en".
    return MRGSDevice.getInstance().getLanguage().equals( "ru" ) ? MRGSDevice.getInstance().getLanguage() : "en";
  }
}
