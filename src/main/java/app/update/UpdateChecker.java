/*
 * Asks the server's "version" endpoint for the latest version code and MD5 digest, and goes on
 * only when that code is higher than the built-in one. An APK already at
 * BusinessHelper.getApkFile() is hashed and kept if its digest matches; otherwise it is deleted.
 * When no matching file is kept, the APK is downloaded from the configured server URL and hashed
 * while written, and deleted if the digest differs. Failures are logged, never thrown, and the
 * instance fields only carry the server's answer within one call.
 */
package app.update;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.monitor.Log;

import app.core.AppException;

import app.config.FiscalConfig;

import app.logic.BusinessHelper;

import app.sync.ApiClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.DigestInputStream;
import java.security.MessageDigest;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Automatic update checker of application
 */
public final class UpdateChecker
{
  private static final String TAG                  = "UpdateChecker";
  /**
   * Only a server version code strictly greater than this triggers the file check and download.
   */
  private static final int    CURRENT_VERSION_CODE = 161;

  public int latestVersionCode; //latest version of app on server
  public String latestDigest;

  /**
   * Signum 1 makes BigInteger read the bytes as unsigned. The width keeps leading zero bytes: a
   * 16-byte MD5 uses "%032x" and always yields 32 lowercase hex digits.
   */
  public static String toHex( byte[] messageDigest ) {
    BigInteger bigInt = new BigInteger(1, messageDigest);
    // two zero-padded hex digits per byte
    return String.format( "%0" + (messageDigest.length << 1) + "x", bigInt );
  }
  
  /**
   * Check if there is new version on our server and download it if we don't have it yet
   *
   */
  public static void checkForUpdate()
  {
    Log.log( 4, TAG, "Performing update check, current version " + CURRENT_VERSION_CODE );
    UpdateChecker uc = new UpdateChecker();

    uc.latestVersionCode = 0;
    uc.latestDigest = null;

    Log.log( 3, TAG, "Checking for new update" );
    try
    {
      ApiClient client = new ApiClient( "version", false );
      Request     request         = client.buildGetRequest( false );
      JSONObject  object          = client.executeJson( request );
      // getInt and getString throw JSONException when a key is missing, and the catch below then
      // ends the whole check.
      uc.latestVersionCode = object.getInt( "version_code" );
      // The value is discarded, but reading it makes a response without "version_name" fail the
      // check.
      object.getString( "version_name" );
      uc.latestDigest = object.getString( "digest" ).toLowerCase();

      Log.log( 3, TAG, "Latest version is " + uc.latestVersionCode + ", digest " + uc.latestDigest );
      // An equal or older server version ends the check here.
      if( uc.latestVersionCode <= CURRENT_VERSION_CODE )
        return;
    }
    catch( JSONException | AppException e )
    {
      Log.log( 5, TAG, "hasNewVersion:"+ e );
      return;
    }
    Log.log( 3, TAG, "Found new version " + uc.latestVersionCode + ", current version " + CURRENT_VERSION_CODE );

    //check if we have already downloaded file
    boolean haveNew = false;
    try
    {
      Log.log( 3, TAG, "Checking if we have already downloaded the file" );
      File apkFile = BusinessHelper.getApkFile();
      File apkFile2 = new File( PantheonRAApplication.instance.getExternalFilesDir( null ), PantheonRAApplication.getStorageDirName() );
      // Checks that the storage directory is readable and that the APK path is a regular file
      // before hashing it.
      if( apkFile2.canRead() && apkFile.isFile() )
      {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        int numRead;
        FileInputStream fis = new FileInputStream( apkFile );
        try
        {
          byte[] buffer = new byte[8192];
          // Reads 8 KB blocks; the loop ends when read returns -1 at end of file, or 0.
          do
          {
            numRead = fis.read( buffer );
            if (numRead > 0)
            {
              digest.update(buffer, 0, numRead);
            }
          } while (numRead > 0);
        }
        finally
        {
          fis.close();
        }

        byte[] md5sum = digest.digest();
        String gotDigest = toHex( md5sum );
        // Case-insensitive comparison, so the server's digest case does not matter.
        if( gotDigest.equalsIgnoreCase( uc.latestDigest ) )
        {
          haveNew = true;
          Log.log( 4, TAG, "We have the file with correct digest" );
        }
        else
        {
          Log.log( 5, TAG, "We have the file, but with bad message digest. Expected: " + uc.latestDigest + ", got: " + gotDigest +". Aborting. Delete downloaded file." );

          // After a mismatch haveNew stays false, so the download below replaces the file.
          apkFile.delete();
        }
      }
      else
        Log.log( 3, TAG, "We don't have the file" );
    }
    catch( Exception e )
    {
      // Any error here also leaves haveNew false, which leads to a fresh download.
      Log.log( 5, TAG, "Updater cannot check if we already have downloaded the version: " + e );
    }

    if( !haveNew )
    {
      try
      {
        // Creates the storage directory if needed and aborts the download when it is not writable.
        new File( PantheonRAApplication.instance.getExternalFilesDir( null ), PantheonRAApplication.getStorageDirName() ).mkdirs();
        if( !new File( PantheonRAApplication.instance.getExternalFilesDir( null ), PantheonRAApplication.getStorageDirName() ).canWrite() )
        {
          Log.log( 3, TAG, "Cannot write to SD, aborting download" );
          return;
        }



        // For example, version 162 is fetched from the server URL plus
        // "/dl/PantheonRAPlay_162.apk".
        String url = FiscalConfig.getServerUrl() + "/dl/PantheonRAPlay_" + uc.latestVersionCode + ".apk";
        OkHttpClient httpClient = new OkHttpClient.Builder().build();
        Request getRequest = new Request.Builder()
          .url(url)
          .build();
        Log.log( 3, TAG, "GET " + url );
        Response response = httpClient.newCall(getRequest).execute();

        int responseCode = response.code();
        String message = response.message();
        Log.log( 3, TAG, responseCode+" - "+ message );
        // Any status other than 200 closes the response and ends without touching the APK file.
        if( responseCode != 200 )
        {
          Log.log( 3, TAG, "Bad response, aborting download" );
          response.close();
          return;
        }

        File apkFile = BusinessHelper.getApkFile();
        // Opening the stream truncates any existing APK at this path.
        FileOutputStream fos = new FileOutputStream( apkFile );
        try
        {
          int bytesRead;

          InputStream inputStream = response.body().byteStream();
          try
          {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // The digest stream updates md with each byte read, so the hash covers exactly the
            // bytes written to the file.
            DigestInputStream dis = new DigestInputStream(inputStream, md);
            int downloaded = 0;
            byte []buffer = new byte[8192];
            while( (bytesRead = dis.read( buffer )) > 0 )
            {
              fos.write( buffer, 0, bytesRead );
              // Counts downloaded bytes for the log only; the count is an int.
              downloaded += bytesRead;
            }
            Log.log( 3, TAG, "Downloaded " + downloaded + " bytes" );

            byte[] messageDigest = md.digest();
            String gotDigest = toHex( messageDigest );
            if( gotDigest.equalsIgnoreCase( uc.latestDigest ) )
            {
              Log.log( 4, TAG, "We have downloaded new file with correct digest" );
            }
            else
            {
              Log.log( 5, TAG, "Downloaded file has bad message digest; expected: " + uc.latestDigest + ", got: " + gotDigest +". Aborting. Delete downloaded file." );

              // The file is closed before it is deleted; the second close in the outer finally
              // then has no effect.
              fos.close();
              apkFile.delete();
            }
          }
          finally
          {
            inputStream.close();
          }
        }
        finally
        {
          fos.close();
        }
      }
      catch( Exception e )
      {
        // Network, file and digest errors all end here, leaving any partly written file in place.
        Log.log( 5, TAG, "Updater cannot download a new file: " + e );
      }
    }
  }
}
