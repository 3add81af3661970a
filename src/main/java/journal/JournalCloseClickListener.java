/*
 * Forwards a button press to one of four actions on the journal close activity, chosen by the
 * action code fixed at construction. 0 closes or prints, 1 emails the report, 2 shows a print
 * preview, and any other value starts report generation.
 */
package journal;

import android.view.View;

import eu.ralsaren.pantheonra.view.journal.JournalCloseActivity;

public final class JournalCloseClickListener implements View.OnClickListener {
    public final JournalCloseActivity activity;
    public final int action;

    public JournalCloseClickListener(JournalCloseActivity activity, int action){
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View v){
        switch(action){
            case 0:
                activity.closeOrPrint();
                break;

            case 1:
                activity.emailReport();
                break;

            case 2:
                activity.printPreview();
                break;

            default:
                activity.startReportGeneration();
                break;
        }
    }
}
