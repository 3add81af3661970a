/*
 * Click listener bound to a TableActivity: index 0 calls showPartialCharge(false) and every other
 * index calls showPartialCharge(true), which is the only difference between the branches.
 */
package app.tables2;

import android.view.View;

import eu.ralsaren.pantheonra.view.tables.table.TableActivity;

public final class TableActivityClickListener implements View.OnClickListener {
    public final int index;
    public final TableActivity activity;

    public TableActivityClickListener(TableActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.index) {
            case 0:
                TableActivity tableActivity = this.activity;
                int i = TableActivity.FLAG_NONE;
                tableActivity.showPartialCharge(false);
                break;
            default:
                TableActivity tableActivity2 = this.activity;
                int i2 = TableActivity.FLAG_NONE;
                tableActivity2.showPartialCharge(true);
                break;
        }
    }
}
