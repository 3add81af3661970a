/*
 * Android service that owns one scale connection, sends weight values to it and passes the
 * connection's frames and status changes on to a single listener. Connection work runs as
 * ScaleConnectionTask jobs on a one-thread executor, so the start and teardown jobs run in the
 * order they were queued. Frames are compared with lastReading so the listener hears only about
 * changes. When no listener is set, the service detaches itself from the connection.
 */
package eu.ralsaren.pantheonra;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import eu.ralsaren.pantheonra.monitor.Log;

import app.core.ScaleBinder;
import app.core.ScaleConnectionTask;

import app.fiscal2.MoneyAmount;

import app.asynctask.NamedThreadFactory;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import app.print.ScaleCallback;
import app.print.ScaleConnection;
import app.print.ScaleFrame;

public class ScaleService extends Service implements ScaleCallback
{
	public final ScaleBinder binder = new ScaleBinder(this);
	public ScaleConnection scale;
	public ScaleCallback listener = null;
	public Handler handler = new Handler();
	public ScaleFrame lastReading;
	public final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("scale-", 5));
	public final Object lock = new Object();

	public final void connect()
	{
		try
		{
			// Returns early when there is no connection yet or it is already linked, so repeated
			// calls do not call start2 again.
			if(this.scale == null || this.scale.isLinked())
				return;

			this.scale.start2();
		}
		catch(Exception e)
		{
			Log.debugWithException("ScaleService", "Failed to connect scale", e);
		}
	}

	public final boolean isConnected()
	{
		return this.scale != null && this.scale.isLinked();
	}

	public final void setWeight(MoneyAmount weight) throws IOException
	{
		if(this.scale == null)
			return;

		// Attaches this service again as the connection's callback, undoing any detach made by
		// onFrame or onStatus while no listener was set.
		this.scale.attach(this, this.handler);
		ScaleConnection connection = this.scale;
		int value = weight.multiply(MoneyAmount.ONE_HUNDRED).roundToInteger().intValueExact();
		synchronized(connection.frameLock)
		{
			if(connection.outgoingFrame == null)
				connection.outgoingFrame = new ScaleFrame();

			connection.outgoingFrame.setValue = value;
		}

		connection.sendFrame();
	}

	@Override
	public final Handler getHandler()
	{
		return this.handler;
	}

	/* ScaleCallback */

	@Override
	public final void onFrame(ScaleFrame frame)
	{
		if(this.listener != null)
		{
			// A null frame is forwarded only when the previous reading was non-null, and a frame
			// equal to the last one is dropped.
			if(frame == null && this.lastReading != null)
				this.listener.onFrame(null);
			else if(frame != null && !frame.equals(this.lastReading))
				this.listener.onFrame(frame);
		}
		else
		{
			if(this.scale != null)
				this.scale.attach(null, null);
		}

		// Stored even when it is not forwarded, so the next comparison is against the latest
		// frame.
		this.lastReading = frame;
	}

	@Override
	public final void onStatus(int status)
	{
		if(this.listener != null)
			this.listener.onStatus(status);
		else if (this.scale != null)
			this.scale.attach(null, null);
	}

	/* Service */

	@Override
	public final IBinder onBind(Intent intent)
	{
		return this.binder;
	}

	@Override
	public final void onDestroy()
	{
		super.onDestroy();
		try
		{
			/* disconnect on the scale thread */
			this.executor.execute(new ScaleConnectionTask(this, 0));
		}
		catch(RejectedExecutionException e)
		{
			Log.warnWithException("ScaleService", "Scale executor already shut down, disconnect directly", e);
			try
			{
				if(this.scale != null)
				{
					this.scale.stop();
				}

				this.scale = null;
			}
			catch(Exception ex)
			{
				Log.warnWithException("ScaleService", "Error during disconnect", ex);
			}
		}

		this.executor.shutdown();

		// This job goes to the application-wide executor because this service's own executor has
		// just been shut down and would reject new tasks.
		PantheonRAApplication.executor.execute(new ScaleConnectionTask(this, 1));

		this.listener = null;
		this.handler = null;
	}

	@Override
	public final int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.log(3, "ScaleService", "calling onStartCommand");
		ScaleConnectionTask endpoint = new ScaleConnectionTask(this, 2);
		this.executor.execute(endpoint);

		// START_STICKY asks Android to recreate the service after it is killed, which runs this
		// method again and queues another connection task.
		return START_STICKY;
	}

	@Override
	public final boolean onUnbind(Intent intent)
	{
		Log.log(3, "ScaleService", "unbinding");
		this.listener = null;
		return super.onUnbind(intent);
	}
}
