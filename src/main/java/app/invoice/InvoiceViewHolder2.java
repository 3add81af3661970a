/*
 * Holds the date, amount, operation and registration icon views of one list row, looked up by id
 * once when the holder is created so binding code can reuse them.
 */
package app.invoice;

import app.holder.BaseViewHolder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import si.a1.blagajna.R;

public final class InvoiceViewHolder2
extends BaseViewHolder {
    public final TextView dateView;
    public final TextView amountView;
    public final TextView operationView;
    public final ImageView registeredIcon;

    public InvoiceViewHolder2(View view) {
        super(view);
        this.dateView = (TextView)view.findViewById(R.id.date);
        this.amountView = (TextView)view.findViewById(R.id.amount);
        this.operationView = (TextView)view.findViewById(R.id.operation);
        this.registeredIcon = (ImageView)view.findViewById(R.id.is_registered);
    }
}
