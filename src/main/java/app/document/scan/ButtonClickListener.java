/*
 * Handles two buttons on the document scan detail screen. Action 0 parses the document number and
 * note and schedules a background save with a new request count. Any other action, including 1,
 * opens partner registration with the fragment's launcher.
 */
package app.document.scan;

import android.view.View;

import app.util.ViewUtil;

import eu.ralsaren.pantheonra.view.partner.PartnerActivity;

public final class ButtonClickListener implements View.OnClickListener {
    public final int action;
    public final DocumentScanDetailFragment owner;

    public ButtonClickListener(DocumentScanDetailFragment owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0: {
                DocumentScanDetailFragment fragment = owner;
                try {
                    if (fragment.document != null) {
                        String number = fragment.numberField.getText().toString();
                        // Only the part before the first slash is parsed, so "123/2024" gives 123.
                        // A non-numeric part throws NumberFormatException, which is shown as a
                        // toast, and no save is scheduled.
                        Long numberValue = Long.parseLong(number.split("/", -1)[0]);
                        String note = fragment.noteField.getText().toString();
                        // The fragment's saveRequestCount is incremented before scheduling, and
                        // the new value is passed with the request.
                        int requestId = ++fragment.saveRequestCount;
                        // Runs only when the fragment has a document, so clicks before it loads do
                        // nothing.
                        fragment.executor.executeIo(new BackgroundRunnable(fragment, note, number, numberValue, requestId));
                    }
                } catch (NumberFormatException e) {
                    ViewUtil.showShortToastMessage(e.getLocalizedMessage());
                }
                return;
            }
            case 1: {
                DocumentScanDetailFragment fragment = owner;
                PartnerActivity.launchRegister(fragment.imageLauncher, fragment.requireContext());
                return;
            }
            default: {
                DocumentScanDetailFragment fragment = owner;
                PartnerActivity.launchRegister(fragment.imageLauncher, fragment.requireContext());
                return;
            }
        }
    }
}
