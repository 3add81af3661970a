/*
 * Applies the partner picked on another screen to the activity's current order.
 */
package app.order.detail;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import eu.ralsaren.pantheonra.view.order.orderdetail.OrderDetailActivity;

public final class PartnerPickResultCallback implements ActivityResultCallback<ActivityResult> {

    public final OrderDetailActivity activity;

    public PartnerPickResultCallback(OrderDetailActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(ActivityResult res)
    {
        //onActivityResult method
        ActivityResult result = res;

        int requestCode = OrderDetailActivity.REQUEST_CODE;

        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            if (data != null) {
                // A missing extra yields -1, and any negative id counts as no choice, so the order
                // is left untouched; 0 and above are taken as a partner id.
                Long id = data.getLongExtra("result", -1) < 0 ? null : data.getLongExtra("result", -1);
                if (id != null) {
                    // The partner is saved before refreshView, so the redrawn screen shows the
                    // stored value.
                    activity.order.setPartnerID(id);
                    activity.order.saveAndCommit();
                    activity.refreshView();
                }
            }
        }
    }
}
