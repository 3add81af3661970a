package holder;

import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Views of the cash deposit list screen (activity_cash_deposit): the root and the deposit list.
 */
public final class CashDepositBinding {
    public final LinearLayout root;
    public final RecyclerView list;

    public CashDepositBinding(LinearLayout root, RecyclerView list) {
        this.root = root;
        this.list = list;
    }
}
