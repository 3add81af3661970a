/*
 * Displays the text gathered in the static BaseReportPrinter.buffer as a scrollable monospace
 * preview and lets the user send it to printing. The view is filled from the buffer on first
 * creation and from the saved instance state after recreation. The print menu item hands the
 * buffer text to a ResultDispatcher on the application executor, and the print button gets a
 * ClickDispatcher. The buffer is emptied only when the activity pauses while finishing, so it
 * survives configuration changes.
 */
package eu.ralsaren.pantheonra.view;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;

import app.dialog.ClickDispatcher;
import app.navigation.BaseHelpActivity;
import app.tasks.ResultDispatcher;
import app.util.ViewUtil;

import com.bumptech.glide.QueryHelpers;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import report.BaseReportPrinter;

import si.a1.blagajna.R;

/**
 * Prikaz tiskalniških izpisov na sliki
 */
public class PrintPreviewActivity extends BaseHelpActivity {
    /** Report text */
    public TextView previewText;

    /** Called when the activity is first created. */
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.print_preview);

        previewText = (TextView) findViewById(R.id.print_preview);

        previewText.setMovementMethod(new ScrollingMovementMethod());
        // A monospace face gives every character the same width, so report columns line up as on a
        // fixed-width printout.
        previewText.setTypeface(Typeface.MONOSPACE);
        // A null bundle means first creation, so the live buffer is read; after recreation the
        // text saved under "text" is used instead.
        if (savedInstanceState == null) {
            previewText.setText(BaseReportPrinter.buffer.toString());
        } else {
            // Set text from the saved state
            previewText.setText(savedInstanceState.getString("text"));
        }

        // Enable print button
        final Button printButton = (Button) findViewById(R.id.buttonPrint);
        // The layout may not contain this button, so the listener is attached only when it is
        // found.
        if (printButton != null) {
            printButton.setOnClickListener(new ClickDispatcher(this, 19));
        }
    }

    // Menu

    /** Adds menu items */
    @Override
    public final boolean onCreateOptionsMenu(final Menu menu) {
        // Id 6 is the id handled in onOptionsItemSelected; the item is always shown as an action
        // together with its title.
        menu
                .add(Menu.NONE, 6, 2, R.string.report_print)
                .setIcon(R.drawable.ic_menu_print)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /** Handle click on menu item */
    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case 6:
                // The buffer is read again here rather than taken from the text view, and its
                // string goes to a ResultDispatcher run on the shared thread pool, off the UI
                // thread; when the check is false only the demo warning toast appears.
                if (QueryHelpers.n()) {
                    PantheonRAApplication.executor.execute(new ResultDispatcher(
                            10,
                            this,
                            BaseReportPrinter.buffer.toString()
                    ));
                } else {
                    ViewUtil.showShortToast(R.string.toast_print_demo_warning);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onPause() {
        super.onPause();

        // onPause also runs on rotation, but isFinishing is false then, so the buffer is kept for
        // the recreated screen; setLength(0) empties it only when the user really leaves.
        if (isFinishing()) {
            BaseReportPrinter.buffer.setLength(0);
        }
    }

    @Override
    public final void onSaveInstanceState(final Bundle outState) {
        // Save text view value
        outState.putString("text", previewText.getText().toString());
        super.onSaveInstanceState(outState);
    }
}
