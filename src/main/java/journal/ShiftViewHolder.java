package journal;

import app.holder.BaseViewHolder;

import android.view.View;
import android.widget.TextView;

import si.a1.blagajna.R;

/**
 * UI - row resources
 *
 */
public final class ShiftViewHolder extends BaseViewHolder {
    /** Start time of this work shift */
    public final TextView startTimeView;

    /** End time of this work shift */
    public final TextView endTimeView;

    /** This work shift details */
    public final TextView shiftView;

    /** Amount of money with which the shift started */
    public final TextView initialAmountView;

    /** Cash revenue of this work shift */
    public final TextView cashRevenueView;

    /** Total revenue of this work shift */
    public final TextView totalRevenueView;

    /**
     * Constructor
     *
     * @param v Row subtree {@link View} instance
     */
    public ShiftViewHolder(View v) {
        // Each view is looked up once per row, so binding never repeats the search. findViewById
        // returns null when the layout lacks an id, and each found view must be a TextView.
        super(v);
        startTimeView = (TextView) v.findViewById(R.id.start_uts);
        endTimeView = (TextView) v.findViewById(R.id.end_uts);
        shiftView = (TextView) v.findViewById(R.id.shift);
        initialAmountView = (TextView) v.findViewById(R.id.initial_amount);
        cashRevenueView = (TextView) v.findViewById(R.id.cash_revenue);
        totalRevenueView = (TextView) v.findViewById(R.id.total_revenue);
    }
}
