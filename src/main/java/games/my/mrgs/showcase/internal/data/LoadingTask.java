/*
 * Downloads a campaign's list of files on a background thread and reports one status to a delegate
 * when done. For each job, exists sends a HEAD request and compares the MD5 of the local file with
 * the hash from the response ETag, falling back to the job's own hash. A match skips the job;
 * otherwise downloadFile fetches the file with GET and the hash is checked again. hashFromETag is
 * shared state that every extractHash call overwrites, so each comparison uses the ETag of the
 * latest response. The first failing job ends the loop, and its status is what onPostExecute
 * reports.
 */
package games.my.mrgs.showcase.internal.data;

import android.os.AsyncTask;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.showcase.internal.metrics.AdsMetrics;
import games.my.mrgs.showcase.internal.utils.LinkUtils;
import games.my.mrgs.utils.MRGSStreamUtils;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class LoadingTask extends AsyncTask<Void,Void,FileLoader.LoadingStatus> {

  private static final String TAG = LoadingTask.class.getSimpleName();

  protected final String _campaignId;

  private final FileLoader.FileLoadingDelegate _delegate;

  protected final List<FileLoader.Job> _data;

  /**
   * MD5 hash parsed from the last response's ETag, or null when that response had no usable one;
   * when non-empty it takes precedence over the job's hash.
   */
  protected String hashFromETag = null;

  public LoadingTask( String id, List<FileLoader.Job> jobData, FileLoader.FileLoadingDelegate delegate){
    this._data = jobData;
    this._campaignId = id;
    this._delegate = delegate;
  }

  @Override
  protected FileLoader.LoadingStatus doInBackground( Void... voids ){
    // Starts at OK, so an empty job list reports success.
    FileLoader.LoadingStatus status = FileLoader.LoadingStatus.OK;
    for( FileLoader.Job job : _data ){
      status = exists( job.link, job.data, job.hash );
      // A cached file that already matches is kept, and the next job is checked.
      if( status==FileLoader.LoadingStatus.OK ){ continue;/*HASH & FILE IS OK*/ }
      else{
        // Any non-OK result from exists triggers a new download, including a failed HEAD request
        // or a hash mismatch.
        status = downloadFile( job.link, job.data );
        // Returns the failure at once, so later jobs are not attempted.
        if( status!=FileLoader.LoadingStatus.OK ){ return status; }
      }
      String downloadedHash = MRGS.md5File( job.data.getAbsolutePath() );
      // hashFromETag now holds the GET response's ETag, because downloadFile has just run
      // extractHash.
      String expectedHash = MRGSStringUtils.isNotEmpty( hashFromETag ) ? hashFromETag : job.hash;
      if( !downloadedHash.equals( expectedHash ) ){
        AdsMetrics.hashCheckingError( _campaignId );
        MRGSLog.d( TAG + " advert file broken cause hash file not equals" );
        return FileLoader.LoadingStatus.BROKEN_FILE;
      }
    }
    return status;
  }

  @NonNull
  private HttpURLConnection openConnection( String link ) throws IOException{
    final MRGServiceImpl mrgService = (MRGServiceImpl) MRGService.getInstance();
    // Links that pass validateLink are used as they are; any other link is appended to the MRGS
    // host string.
    final URL download =
      LinkUtils.validateLink( link ) ?
      new URL( link ) : new URL( mrgService.getHost().getMRGSHost() + link );
    return (HttpURLConnection) download.openConnection();
  }

  private FileLoader.LoadingStatus exists( String link, File data, String campaignHash ){
    try{
      // A missing local file returns BROKEN_FILE without any network call, which makes
      // doInBackground download it.
      if( data.exists() ){
        HttpURLConnection connection = openConnection( link );
        // HEAD fetches only the headers, so the ETag can be compared without transferring the
        // body.
        connection.setRequestMethod( "HEAD" );
        MRGSLog.d( TAG + " request hash by url: " + connection.getURL() );
        int code = connection.getResponseCode();
        if( code==HttpURLConnection.HTTP_OK ){
          // Replaces any hash left in hashFromETag by an earlier job.
          extractHash( connection );
          String downloadedHash = MRGS.md5File( data.getAbsolutePath() );
          String expectedHash = MRGSStringUtils.isNotEmpty( hashFromETag ) ? hashFromETag : campaignHash;
          if( downloadedHash.equals( expectedHash ) ){
            MRGSLog.d( TAG + " skip download advert cause it's already downloaded and hash file equals" );
            return FileLoader.LoadingStatus.OK;
          }
          else{
            // This mismatch is only reported here; doInBackground then downloads the file again.
            AdsMetrics.localHashCheckingError( _campaignId );
            MRGSLog.d( TAG + " advert file broken cause hash file not equals" );
            return FileLoader.LoadingStatus.BROKEN_FILE;
          }
        }
        else{
          MRGSLog.d( TAG + " cannot download hash cause: " + connection.getResponseMessage() );
          return FileLoader.LoadingStatus.INVALID_REQUEST;
        }
      }
      else{
        MRGSLog.d( TAG + " advert not exist for link: " + link + " at path " + data.getAbsolutePath() );
        return FileLoader.LoadingStatus.BROKEN_FILE;
      }
    }
    catch( FileNotFoundException f ){
      // FileNotFoundException is a subclass of IOException, so it must be caught first to map to
      // STORAGE_ERROR rather than NO_CONNECTION.
      f.printStackTrace();
      return FileLoader.LoadingStatus.STORAGE_ERROR;
    }
    catch( IOException e ){
      e.printStackTrace();
      return FileLoader.LoadingStatus.NO_CONNECTION;
    }
  }

  @NonNull
  protected FileLoader.LoadingStatus downloadFile( String link, File data ){
    try{
      MRGSLog.d( TAG + " saving content from url: " + link + " at path " + data.getAbsolutePath() );
      HttpURLConnection request = openConnection( link );
      // getResponseCode sends the request with the default GET method and waits for the status
      // line.
      if( request.getResponseCode()==HttpURLConnection.HTTP_OK ){
        // The ETag is read before the body is saved, so the later hash check in doInBackground
        // sees this response's value.
        extractHash( request );
        extractFile( request, data );
        MRGSLog.d( TAG + " saved content from url: " + request.getURL() + " at path " + data.getAbsolutePath() );
        return FileLoader.LoadingStatus.OK;
      }
      else{
        MRGSLog.d( TAG + " cannot download file cause: " + request.getResponseMessage() );
        return FileLoader.LoadingStatus.INVALID_REQUEST;
      }
    }
    catch( FileNotFoundException f ){
      f.printStackTrace();
      return FileLoader.LoadingStatus.STORAGE_ERROR;
    }
    catch( IOException e ){
      e.printStackTrace();
      return FileLoader.LoadingStatus.NO_CONNECTION;
    }
  }

  protected void extractHash( @NonNull HttpURLConnection request ){
    String etag = request.getHeaderField( "ETag" );
    if( MRGSStringUtils.isNotEmpty( etag ) ){
      MRGSLog.d( TAG + " ETag: " + etag );
      int len = etag.length();
      // Strips one pair of surrounding quotes, so "abc" becomes abc; a weak ETag such as W/"abc"
      // keeps its prefix and then fails the MD5 check.
      int start = etag.startsWith( "\"" ) ? 1 : 0;
      int end = etag.endsWith( "\"" ) ? len - 1 : len;
      try{
        // A lone quote character gives start 1 and end 0, which makes substring throw; that case
        // clears the hash.
        etag = etag.substring( start, end );
      }
      catch( IndexOutOfBoundsException e ){
        MRGSLog.d( TAG + " hash substring failed: " + etag );
        etag = null;
      }
      if( MRGS.isMd5Hash( etag ) ){
        hashFromETag = etag;
        MRGSLog.d( TAG + " hash from ETag: " + hashFromETag );
      }
      else{
        hashFromETag = null;
        MRGSLog.d( TAG + " ETag is broken: " + etag );
      }
    }
    else{
      hashFromETag = null;
      MRGSLog.d( TAG + " cannot extract hash cause ETag is null" );
    }
  }

  private void extractFile( @NonNull HttpURLConnection request, @NonNull File file ) throws IOException{
    // Creates missing parent directories so that FileOutputStream can open the file.
    file.getParentFile().mkdirs();
    // FileOutputStream truncates any existing file, and try-with-resources closes both streams
    // even when copy throws; the exception then reaches downloadFile.
    try( OutputStream output = new BufferedOutputStream( new FileOutputStream( file ) );
         InputStream input = request.getInputStream() ){
      MRGSStreamUtils.copy( input, output );
      output.flush();
    }
  }

  @Override
  protected void onPostExecute( FileLoader.LoadingStatus status ){
    // Runs on the main thread once the background work returns; with a null delegate the result is
    // dropped.
    if( _delegate!=null ){
      if( status==FileLoader.LoadingStatus.OK ){
        _delegate.onContentLoaded( _campaignId );
      } else{
        _delegate.onContentLoadingFailed( _campaignId, status );
      }
    }
  }
}
