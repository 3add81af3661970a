/*
 * Picks a backup interval from the active network's transport and the stored settings, then
 * registers one periodic BackupWorker job under a Wi-Fi or mobile unique work name. If that
 * interval comes out zero or negative, it cancels both jobs instead. ensureBackupScheduled first
 * fills in missing interval settings from stored schedule codes through intervalMillis, then calls
 * schedulePeriodicBackup. On any failure other than IllegalStateException, it cancels both names
 * and everything tagged with the backup tag. The two unique work names and the shared tag are what
 * tie scheduling and cancellation together.
 */
package app.backup;

import android.content.Context;
import android.net.NetworkCapabilities;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.backup.BackupWorker;
import eu.ralsaren.pantheonra.monitor.Log;

import app.core.Site;

import app.util.AppUtils;

import app.config.ConfigStore;

import app.enums.ScheduleInterval;

import prirazo.CrashReporter;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public abstract class BackupScheduler
{
  private static final String TAG                                     = "BackupScheduler";
  /**
   * Unique work names, one per network class; cancellation by name relies on these same constants.
   */
  private static final String NETWORK_AWARE_PERIODIC_WORK_NAME_WIFI   = "periodic_backup_wifi";
  private static final String NETWORK_AWARE_PERIODIC_WORK_NAME_MOBILE = "periodic_backup_mobile";
  private static final String BACKUP_WORK_TAG                         = "backup_work";

  /**
   * Schedule periodic backup for the current network type based on settings;
   * cancels periodic backups when there is no usable network
   */
  public static void schedulePeriodicBackup( Context context )
  {
    // WorkManager.getInstance throws IllegalStateException when WorkManager is not initialized, so
    // this check returns before any call to it.
    if( !PantheonRAApplication.isWorkManagerReady() )
    {
      Log.log( 5, TAG, "Backup schedule skipped: WorkManager not ready" );
      return;
    }

    // Stays 0 when neither branch below matches, which sends control to the cancellation path.
    long period = 0;
    String networkType = "UNKNOWN";

    // Determine network type and get appropriate interval
    NetworkCapabilities caps = AppUtils.getActiveNetworkCapabilities( context );
    // Wi-Fi and Ethernet share the Wi-Fi interval setting and the Wi-Fi work name.
    if( AppUtils.isNetworkUsable( caps ) && caps != null &&
        (caps.hasTransport( NetworkCapabilities.TRANSPORT_WIFI ) || caps.hasTransport( NetworkCapabilities.TRANSPORT_ETHERNET )))
    {
      networkType = "WIFI";
      // Stored in milliseconds; a stored 0 or negative value cancels the backups below, just like
      // having no usable network.
      Long configured = ConfigStore.getLong( "period_for_auto_backup_wi_fi" );
      if( configured != null )
        period = configured;
      else
        period = 24 * 60 * 60 * 1000L; // Default: 1 day
    }
    else //mobile
    {
      
      // Capabilities are read again here. Only a usable cellular transport sets an interval; any
      // other network leaves period at 0.
      NetworkCapabilities caps1 = AppUtils.getActiveNetworkCapabilities( context );
      if( AppUtils.isNetworkUsable( caps1 ) && caps1 != null && caps1.hasTransport( NetworkCapabilities.TRANSPORT_CELLULAR ) )
      {
        networkType = "MOBILE";
        Long configured = ConfigStore.getLong( "period_for_auto_backup_md" );
        if( configured != null )
          period = configured;
        else
          period = 48 * 60 * 60 * 1000L; //default 2 days
      }
    }

    //If period is 0, cancel existing work
    if( period <= 0 )
    {
      // Both names are cancelled and both enqueue records cleared, whichever network was active
      // before.
      WorkManager.getInstance( context ).cancelUniqueWork( NETWORK_AWARE_PERIODIC_WORK_NAME_WIFI );
      WorkManager.getInstance( context ).cancelUniqueWork( NETWORK_AWARE_PERIODIC_WORK_NAME_MOBILE );
      AppUtils.clearEnqueueRecord( context, NETWORK_AWARE_PERIODIC_WORK_NAME_WIFI );
      AppUtils.clearEnqueueRecord( context, NETWORK_AWARE_PERIODIC_WORK_NAME_MOBILE );
      return;
    }

    // Enqueue periodic work
    long minutes = period / (1000 * 60); // Convert ms to minutes

    // The constraint accepts any connected network, so the run may happen on a different network
    // than the one recorded in the input data.
    Constraints constraints = new Constraints.Builder()
      .setRequiredNetworkType( NetworkType.CONNECTED )
      .build();

    // Integer division truncates the period: the 1-day default of 86,400,000 ms gives 1440
    // minutes. WorkManager raises periods under 15 minutes to its 15-minute minimum.
    PeriodicWorkRequest backupWork = new PeriodicWorkRequest.Builder(BackupWorker.class, minutes, TimeUnit.MINUTES)
      .setInputData(new Data.Builder().putString( "networkType", networkType ).build())
      .setConstraints(constraints)
      .addTag(BACKUP_WORK_TAG)
      .build();

    // Only "WIFI" and "MOBILE" can reach this point, so anything other than "WIFI" maps to the
    // mobile name.
    String workName = networkType.equals("WIFI") ?
      BackupScheduler.NETWORK_AWARE_PERIODIC_WORK_NAME_WIFI :
      BackupScheduler.NETWORK_AWARE_PERIODIC_WORK_NAME_MOBILE;

    // Key combining network and interval, e.g. "WIFI_1440". It is passed with the name, REPLACE
    // policy and a one-hour value (3,600,000 ms) to AppUtils.enqueuePeriodicWork.
    String workKey = networkType + "_" + minutes;
    int status = AppUtils.enqueuePeriodicWork( context, workName, ExistingPeriodicWorkPolicy.REPLACE, backupWork, "BackupWorker", workKey, 60L*60L*1000L );

    //status 3: WorkManager not ready, status 4: enqueue failed
    if( status == 3 )
    {
      Log.log( 5, "BackupScheduler", "Periodic backup not scheduled: WorkManager not ready" );
      return;
    }
    // Status codes other than 3 and 4 are not logged.
    if( status == 4 )
    {
      Log.error( "BackupScheduler", "Periodic backup enqueue failed" );
    }
  }
  
  /**
   * Maps a schedule type to milliseconds. A null type returns defaultMillis, and any constant not
   * listed returns 0, which schedulePeriodicBackup treats as disabled.
   */
  public static long intervalMillis( ScheduleInterval type, long defaultMillis )
  {
    if( type == null )
      return defaultMillis;
    switch( type )
    {
      case EVERY1HOURS:
        return 60 * 60 * 1000L;
      case EVERY12HOURS:
        return 12 * 60 * 60 * 1000L;
      case EVERY_24_HOURS:
        return 24 * 60 * 60 * 1000L;
      case EVERY_48_HOURS:
        return 48 * 60 * 60 * 1000L;
      case WEEKLY:
        return 7 * 24 * 60 * 60 * 1000L;
      case MONTHLY:
        // A fixed 30 days (2,592,000,000 ms), not a calendar month.
        return 30 * 24 * 60 * 60 * 1000L;
      default:
        return 0;
    }
  }
  /**
   * Schedule default backup periods if not already set and start scheduling
   */
  public static void ensureBackupScheduled()
  {
    // The application instance serves as the Context for WorkManager and the enqueue-record calls
    // below.
    PantheonRAApplication app = PantheonRAApplication.instance;

    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(System.currentTimeMillis());

    // Only proceed if there are sites and one is selected
    if( Site.hasNoSites() || Site.current == null )
      return;

    // Set default backup periods if not configured
    if( ConfigStore.getLong( "period_for_auto_backup_wi_fi" ) == null )
    {
      // Runs only while the interval is unset. If the code lookup yields null, intervalMillis
      // stores the 1-day default instead.
      String wiFiPeriodCode = ConfigStore.getString( "type_custom_period_auto_backup_wi_fi" );
      ConfigStore.setLong( intervalMillis( ScheduleInterval.BY_CODE.get( wiFiPeriodCode ), 24 * 60 * 60 * 1000L ), "period_for_auto_backup_wi_fi", true );
    }
    if( ConfigStore.getLong( "period_for_auto_backup_md" ) == null )
    {
      String mdPeriodCode = ConfigStore.getString( "type_custom_period_auto_backup_mobile_data" );
      // Same seeding for mobile data, with a 2-day default of 172,800,000 ms.
      ConfigStore.setLong( intervalMillis( ScheduleInterval.BY_CODE.get( mdPeriodCode ), 2 * 24 * 60 * 60 * 1000L ), "period_for_auto_backup_md", true );
    }

    //Schedule network-aware backups
    try
    {
      schedulePeriodicBackup( app );
    }
    catch( IllegalStateException e )
    {
      // IllegalStateException, which WorkManager.getInstance throws when uninitialised, is only
      // logged; no cleanup is tried, since that would call WorkManager again.
      Log.error( TAG, "WorkManager not initialized", e );
      Log.error( TAG, "Skipping backup scheduling because WorkManager is unavailable", e );
    }
    catch (Exception e)
    {
      // Any other failure is reported, then all backup work is torn down so a half-applied
      // schedule does not stay queued.
      Log.error( TAG, "Failed to setup backup schedule", e );
      CrashReporter.reportException( e );
      try
      {
        WorkManager.getInstance(app).cancelUniqueWork( BackupScheduler.NETWORK_AWARE_PERIODIC_WORK_NAME_WIFI );
        WorkManager.getInstance(app).cancelUniqueWork( BackupScheduler.NETWORK_AWARE_PERIODIC_WORK_NAME_MOBILE );
        // Cancelling by tag also removes backup work enqueued under names other than the two
        // above.
        WorkManager.getInstance(app).cancelAllWorkByTag( BACKUP_WORK_TAG );
        AppUtils.clearEnqueueRecord( app, NETWORK_AWARE_PERIODIC_WORK_NAME_WIFI );
        AppUtils.clearEnqueueRecord( app, NETWORK_AWARE_PERIODIC_WORK_NAME_MOBILE );
      }
      catch (Exception ex)
      {
        // Cleanup errors are logged and swallowed, so this method never throws.
        Log.error( TAG, "Failed to clear backup work", ex );
      }
    }
  }
}
