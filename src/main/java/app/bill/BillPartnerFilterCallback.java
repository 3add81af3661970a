package app.bill;

import android.app.Activity;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import eu.ralsaren.pantheonra.entity.Partner;
import eu.ralsaren.pantheonra.view.bill.BillActivity;

import si.a1.blagajna.R;

/**
 * Puts the partner chosen in the partner picker into the invoice list's partner filter. A
 * cancelled pick or a missing "result" id leaves the filter as it is.
 */
public final class BillPartnerFilterCallback implements ActivityResultCallback<ActivityResult> {
    public final BillActivity activity;

    public BillPartnerFilterCallback(BillActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            return;
        }
        long id = result.getData().getLongExtra("result", -1L);
        Partner partner = id < 0 ? null : Partner.get(id);
        TextView filter = activity.findViewById(R.id.filtered_by_partner_name);
        if (partner != null && filter != null) {
            filter.setText(partner.name);
        }
    }
}
