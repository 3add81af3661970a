package app.bill;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.holder.BaseViewHolder;

import si.a1.blagajna.R;

/**
 * One row of the fiscalization list: the invoice's number and date, one of three status images
 * (fiscalized, not fiscalized, error) and the service's message.
 */
public final class InvoiceViewHolder extends BaseViewHolder {
    public final TextView numberView;
    public final TextView dateView;
    public final ImageView fiskalizedImage;
    public final ImageView notFiskalizedImage;
    public final ImageView errorImage;
    public final TextView messageView;

    public InvoiceViewHolder(View itemView) {
        super(itemView);
        numberView = itemView.findViewById(R.id.invoice_num);
        dateView = itemView.findViewById(R.id.invoice_uts);
        fiskalizedImage = itemView.findViewById(R.id.fiskalized_image);
        notFiskalizedImage = itemView.findViewById(R.id.not_fiskalized_image);
        errorImage = itemView.findViewById(R.id.error_image);
        messageView = itemView.findViewById(R.id.message);
    }
}
