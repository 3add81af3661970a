/*
 * Bound Android service that starts payment, print, fiscal-copy and storno jobs on UiTaskRunner's
 * serial executor and reports their outcome. The static busy flag gates new starts, and
 * currentOperation records which kind of job was started. Both are reset when submission is
 * rejected and when the service is destroyed; onResult clears busy and resets currentOperation
 * unless a new job has started. The tasks are given this service, whose setToken and onResult
 * forward to every registered listener. When no listener is registered, onResult shows the outcome
 * as a notification.
 */
package eu.ralsaren.pantheonra.businesslogic.payment;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.monitor.Log;

import app.asynctask.UiTaskRunner;

import app.receiver.DispatchTask;

import app.tasks.FiscalizeResult;
import app.tasks.PayTask;
import app.tasks.PaymentBinder;
import tasks.PaymentCallback;
import app.tasks.StornoTask;

import app.print.PrinterSession;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import si.a1.blagajna.R;

public class PaymentService extends Service implements PaymentCallback
{
	public final UiTaskRunner taskRunner = UiTaskRunner.INSTANCE;
	public final ArrayList<PaymentCallback> listeners = new ArrayList<>();
	public final PaymentBinder binder = new PaymentBinder(this);
	public String token;
	/**
	 * Because these two fields are static, they are shared by every instance and outlive any one
	 * service object.
	 */
	public static int currentOperation;
	public static boolean busy;
	public PayTask task;
	public StornoTask worker;

	/* Invoice related external actions */

	public final void startPrint(Invoice invoice)
	{
		// A new pay task may start when none exists or busy has been cleared by onResult.
		// Otherwise the call is ignored without notice.
		if(this.task == null || !busy)
		{
			try
			{
				currentOperation = 4;
				this.task = new PayTask(3, this);
				this.task.executeAsync(this.taskRunner.serialExecutor, new FiscalizeResult(invoice, false));
				// busy is set only after the submission is accepted, and the catch block resets
				// it, so a rejected job never leaves it stuck at true.
				busy = true;
			}
			catch(RejectedExecutionException e)
			{
				Log.debugWithException("PaymentService", "Print task rejected by executor", e);
				busy = false;
				currentOperation = 0;
			}
		}
	}

	public final void startFiscalCopy(FiscalizeResult result)
	{
		if(this.task == null || !busy)
		{
			try
			{
				currentOperation = 2;
				this.task = new PayTask(4, this);
				this.task.executeAsync(this.taskRunner.serialExecutor, result);
				busy = true;
			}
			catch(RejectedExecutionException e)
			{
				Log.debugWithException("PaymentService", "Fiscal copy task rejected by executor", e);
				busy = false;
				currentOperation = 0;
			}
		}
	}

	public final void startStorno(Invoice invoice, String revokeEmployee, ArrayList journal)
	{
		// Unlike the pay-task starts, the storno start checks only busy, since it uses its own
		// StornoTask rather than this.task.
		if(!busy)
		{
			try
			{
				currentOperation = 3;
				StornoTask current = new StornoTask(this);
				this.worker = current;
				Executor executor = this.taskRunner.serialExecutor;
				PrinterSession send = new PrinterSession(13, false);
				send.primary = invoice;
				send.secondary = revokeEmployee;
				send.tertiary = journal;
				current.cancelled = false;
				current.started = true;
				executor.execute(new DispatchTask(29, current, new PrinterSession[]{send}));
				busy = true;
			}
			catch(RejectedExecutionException e)
			{
				Log.debugWithException("PaymentService", "Storno task rejected by executor", e);
				busy = false;
				currentOperation = 0;
			}
		}
	}

	public final void startPayment(FiscalizeResult result)
	{
		if(this.task == null || !busy)
		{
			try
			{
				currentOperation = 1;
				this.task = new PayTask(0, this);
				this.task.executeAsync(this.taskRunner.serialExecutor, result);
				busy = true;
			}
			catch(RejectedExecutionException e)
			{
				Log.debugWithException("PaymentService", "Payment task rejected by executor", e);
				busy = false;
				currentOperation = 0;
			}
		}
	}

	/* Service */

	@Override
	public final IBinder onBind(Intent intent)
	{
		return this.binder;
	}

	@Override
	public final int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.log(4, "LocalService", "Received start id " + startId + ": " + intent);
		return START_NOT_STICKY;
	}

	@Override
	public final void onDestroy()
	{
		if(this.task != null)
		{
			// Running work is cancelled before busy and currentOperation are reset, so a later
			// instance can start new jobs.
			this.task.cancel();
			this.task = null;
		}

		if(this.worker != null)
		{
			StornoTask current = this.worker;
			current.cancelled = true;
			current.started = false;
			if(current.workerThread != null)
			{
				current.workerThread.interrupt();
			}

			this.worker = null;
		}

		busy = false;
		currentOperation = 0;
		taskRunner.cancelAll();
		super.onDestroy();
	}

	/* Callback methods */

	@Override
	public final void setToken(String value)
	{
		for(PaymentCallback listener : this.listeners)
		{
			listener.setToken(value);
		}

		this.token = value;
	}

	@Override
	public final void onResult(FiscalizeResult result)
	{
		// busy is cleared before the listeners run, so a listener may start the next job from
		// inside its own onResult.
		busy = false;
		ArrayList<PaymentCallback> listeners = this.listeners;
		for(PaymentCallback listener : listeners)
		{
			listener.onResult(result);
		}

		// The outcome becomes a system notification only when no listener is registered.
		if(listeners.size() < 1)
		{
			int icon = android.R.drawable.ic_dialog_alert;
			int titleRes;
			String message;
			// A general error takes precedence: only its message is shown, and the fiscal, other
			// and print errors are not looked at.
			if(result.error != null)
			{
				result.error.printStackTrace();
				message = result.error.getMessage();
				titleRes = R.string.title_failure;
			}
			else if(result.fiscalError == null && result.otherError == null && result.printError == null)
			{
				icon = android.R.drawable.ic_dialog_info;
				titleRes = R.string.title_bill;
				message = "Print successful";
			}
			else
			{
				// Each non-null partial error adds one line. For example, a fiscal error plus a
				// print error give two lines joined by a newline, and the first line carries the
				// not-fiscalized prefix.
				ArrayList list = new ArrayList();
				if(result.fiscalError != null)
				{
					result.fiscalError.printStackTrace();
					list.add(this.getString(R.string.label_invoice_not_fiscalized_prefix) + result.fiscalError.getMessage());
				}

				if(result.otherError != null)
				{
					result.otherError.printStackTrace();
					list.add(result.otherError.getMessage());
				}

				if(result.printError != null)
				{
					result.printError.printStackTrace();
					list.add(result.printError.getMessage());
				}

				String separator = "\n";
				message = TextUtils.join(separator, (CharSequence[]) list.toArray(new CharSequence[list.size()]));
				titleRes = R.string.title_invoice_created_with_problems;
			}

			Notification.Builder builder = new Notification.Builder(this);
			// DEFAULT_ALL: sound, vibration and lights.
			builder.setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL);
			builder.setContentTitle(this.getString(titleRes)).setContentText(message).setSmallIcon(icon).setTicker(message);
			NotificationManager dialog = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
			// The fixed id 1001 makes each new notification replace the previous one rather than
			// stack up.
			dialog.notify(1001, builder.build());
		}

		// busy may be true again if a listener started a new job above, and in that case the new
		// job's operation code is kept.
		if(!busy)
		{
			currentOperation = 0;
		}
	}
}
