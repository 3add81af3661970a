/*
 * WorkManager job that makes an automatic backup for the current site unless the interval
 * configured for the triggering network type is OFF. It asks to be retried when memory is short,
 * and it fails when there are no sites or no site is current. The backup file sits in the app
 * directory named by Site.getAutoBackupPath() under the database path name. Its path is handed to
 * com.bumptech.glide.AppHelpers.J, its modification time is saved as cloud_backup_timestamp, and
 * the file is then deleted.
 */
package eu.ralsaren.pantheonra.backup;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import eu.ralsaren.pantheonra.monitor.Log;

import app.core.AppException;
import app.core.Site;

import app.backup.ConfigMap;

import app.util.AppUtils;

import app.config.ConfigStore;

import app.enums.ScheduleInterval;

import java.io.File;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.Date;

public class BackupWorker extends Worker
{
	static
	{
		AbstractMap intervalInMs = new ConfigMap();
		intervalInMs.put(ScheduleInterval.EVERY1HOURS, 60 * 60 * 1000L);
		intervalInMs.put(ScheduleInterval.EVERY12HOURS, 12 * 60 * 60 * 1000L);
		intervalInMs.put(ScheduleInterval.EVERY_24_HOURS, 24 * 60 * 60 * 1000L);
		intervalInMs.put(ScheduleInterval.EVERY_48_HOURS, 2L * 24 * 60 * 60 * 1000L);
		intervalInMs.put(ScheduleInterval.WEEKLY, 7L * 24 * 60 * 60 * 1000L);
		// The L suffix keeps each product in long arithmetic, which matters here: 30 days is
		// 2,592,000,000 ms, which is more than an int can hold.
		intervalInMs.put(ScheduleInterval.MONTHLY, 30L * 24 * 60 * 60 * 1000L);
		intervalInMs.put(ScheduleInterval.OFF, 0L);
	}

	public BackupWorker(Context context, WorkerParameters workerParams)
	{
		super(context, workerParams);
	}

	@Override
	public final Result doWork()
	{
		try
		{
			// This asks for room for 32 MiB, or 33,554,432 bytes. A shortfall returns retry rather
			// than failure, so WorkManager schedules the job again later.
			long fileSize = 32 * 1024L * 1024L;
			float max = 0.05F;
			if(!AppUtils.hasEnoughMemory(this.getApplicationContext(), fileSize, max, "BackupWorker"))
			{
				return Result.retry();
			}
			else if(Site.hasNoSites())
			{
				return Result.failure();
			}
			else if(Site.current != null)
			{
				String connection_type = this.getInputData().getString("networkType");
				// A networkType other than WIFI or MOBILE, or a missing one, leaves the interval
				// at OFF, and the run ends as success without a backup.
				ScheduleInterval type = ScheduleInterval.OFF;
				if("WIFI".equals(connection_type))
				{
					String wifi_config_interval = ConfigStore.getString("type_custom_period_auto_backup_wi_fi");
					type = ScheduleInterval.BY_CODE.get(wifi_config_interval);
				}
				else if("MOBILE".equals(connection_type))
				{
					String mobile_config_interval = ConfigStore.getString("type_custom_period_auto_backup_mobile_data");
					type = ScheduleInterval.BY_CODE.get(mobile_config_interval);
				}

				if(type == ScheduleInterval.OFF)
				{
					return Result.success();
				}
				else
				{
					File backupDir = this.getApplicationContext().getDir(Site.getAutoBackupPath(), 0);
					File localBackupFile = new File(backupDir, Site.getDatabasePath());
					if(localBackupFile.exists())
					{
						try
						{
							File existingFile = new File(backupDir, Site.getDatabasePath());
							com.bumptech.glide.AppHelpers.J(existingFile.getPath());
							// The timestamp is read before the delete because lastModified returns
							// 0 for a file that no longer exists.
							Date backupFileTimestamp = new Date(existingFile.lastModified());
							ConfigStore.setDate("cloud_backup_timestamp", backupFileTimestamp);
							existingFile.delete();
						}
						catch(AppException sendError)
						{
							// If the send throws, the timestamp update and the delete are skipped,
							// so the file stays in place, yet the run still reports success.
							Log.debugWithException("LOG", "Error sending backup copy to server", sendError);
						}
					}
					else
					{
						try
						{
							if(localBackupFile.createNewFile())
							{
								String backupFile = localBackupFile.getPath();
								com.bumptech.glide.AppHelpers.J(backupFile);
								Date backupFileTimestamp = new Date(localBackupFile.lastModified());
								ConfigStore.setDate("cloud_backup_timestamp", backupFileTimestamp);
								localBackupFile.delete();
							}
							else
							{
								Log.error("LOG", "Error sending backup copy to server");
							}
						}
						catch(IOException | AppException backupError)
						{
							backupError.printStackTrace();
						}
						finally
						{
							Log.error("LOG", "Automatic backup created in hosting");
						}
					}

					return Result.success();
				}
			}
			else
			{
				return Result.failure();
			}
		}
		catch(Exception workError)
		{
			workError.printStackTrace();
			return Result.failure();
		}
	}
}
