package app.order.detail;

import android.app.Activity;
import android.content.Intent;

import c.a_2;
import c.b_2;

import eu.ralsaren.pantheonra.view.order.orderdetail.OrderDetailActivity;

/**
 * Applies the partner chosen in the picker to the activity's order. Nothing changes unless the
 * returned code equals RESULT_OK.
 */
public final class PartnerPickResultCallback implements b_2 {

    public final OrderDetailActivity activity;

    public PartnerPickResultCallback(OrderDetailActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void b(Object res)
    {
        //onActivityResult method
        a_2 result = (a_2) res;

        int requestCode = OrderDetailActivity.REQUEST_CODE;

        if (result.a == Activity.RESULT_OK) {
            Intent data = result.c;
            if (data != null) {
                // A missing or negative "result" extra becomes null, so only a non-negative id
                // changes the order.
                Long id = data.getLongExtra("result", -1) < 0 ? null : data.getLongExtra("result", -1);
                if (id != null) {
                    activity.order.setPartnerID(id);
                    activity.order.saveAndCommit();
                    activity.refreshView();
                }
            }
        }
    }
}
