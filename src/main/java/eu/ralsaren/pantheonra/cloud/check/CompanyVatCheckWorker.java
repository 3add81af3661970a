package eu.ralsaren.pantheonra.cloud.check;

import android.content.Context;
import android.content.Intent;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Starts the weekly check of the company's VAT number in the registry (CompanyVatCheck).
 */
public class CompanyVatCheckWorker extends Worker {

    public CompanyVatCheckWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        context.startService(new Intent(context, CompanyVatCheck.class).setAction("check_vat"));
        return Result.success();
    }
}
