/*
 * Handles every button of the invoice item editor, with actionId picking the action and all state
 * kept on the InvoiceEditFragment. 0 reports the item in the view tag, 1 switches the four value
 * toggles and the keypad mode, and 2 deletes the last typed character. 3 asks to delete the item,
 * 4 flips the scale lock, 5 selects the fragment, 6 opens the note dialog, 7 starts the barcode
 * scanner and 8 reports an invoice change. Any other id types the button's first character into
 * keypadText.
 */
package app.invoice;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import app.dialog.NoteDialogFragment;
import app.navigation.FragmentListener;

import eu.ralsaren.pantheonra.util.BarcodeScannerStarter;

import si.a1.blagajna.R;

public final class KeypadClickListener implements View.OnClickListener {

    public final int actionId;
    public final InvoiceEditFragment fragment;

    public KeypadClickListener(InvoiceEditFragment fragment, int actionId) {
        this.actionId = actionId;
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        switch (this.actionId) {

            case 0:
                // A button without a tag is ignored.
                if (view.getTag() != null) {
                    String itemId = view.getTag().toString();
                    fragment.itemChanged(itemId);
                }

                break;
            case 1:
                InvoiceEditFragment fragment = this.fragment;
                if (fragment.getView() != null) {
                    ToggleButton clickedToggle = (ToggleButton) view;
                    // The toggles act as a radio group: only the clicked one keeps its new state
                    // and the other three are unchecked, so clicking a checked toggle again leaves
                    // none checked.
                    fragment.quantityToggle.setChecked((fragment.quantityToggle.equals(clickedToggle) ? clickedToggle.isChecked() : false));
                    fragment.priceToggle.setChecked((fragment.priceToggle.equals(clickedToggle) ? clickedToggle.isChecked() : false));
                    fragment.discountToggle.setChecked((fragment.discountToggle.equals(clickedToggle) ? clickedToggle.isChecked() : false));
                    fragment.deliveryToggle.setChecked((fragment.deliveryToggle.equals(clickedToggle) ? clickedToggle.isChecked() : false));
                    boolean buttonEnabled = fragment.quantityToggle.isChecked() || fragment.priceToggle.isChecked() || fragment.discountToggle.isChecked() || fragment.deliveryToggle.isChecked();
                    // While a toggle is on, the enter button carries the clicked toggle's tag;
                    // otherwise the tag is cleared.
                    fragment.enterButton.setTag(buttonEnabled ? view.getTag() : null);
                    // Discount sets mode 0, quantity 1, price 2 and delivery 3. At most one toggle
                    // is checked, and with none checked the previous mode stays.
                    if (fragment.discountToggle.isChecked()) {
                        fragment.keypadMode = 0;
                    }
                    if (fragment.quantityToggle.isChecked()) {
                        fragment.keypadMode = 1;
                    }
                    if (fragment.priceToggle.isChecked()) {
                        fragment.keypadMode = 2;
                    }
                    if (fragment.deliveryToggle.isChecked()) {
                        fragment.keypadMode = 3;
                    }

                    fragment.setButtonsEnabled(buttonEnabled);
                }

                break;
            case 2:
                InvoiceEditFragment keypadFragment = this.fragment;
                // Removes the last character, so "12.5" becomes "12."; an empty text is left
                // unchanged.
                if (keypadFragment.keypadText.getText().length() > 0) {
                    keypadFragment.keypadText.setText(

                            keypadFragment.keypadText.getText().toString().substring(0, keypadFragment.keypadText.getText().toString().length() - 1));
                }

                ImageButton deleteButton = keypadFragment.deleteButton;
                boolean hasText = false;
                if (keypadFragment.keypadText.getText().length() != 0) {
                    hasText = true;
                }
                deleteButton.setEnabled(hasText);
                break;
            case 3:
                InvoiceEditFragment.showDeleteConfirm(this.fragment);
                break;
            case 4:
                InvoiceEditFragment scaleFragment = this.fragment;
                // When the lock is released and a scale service is bound, its last reading is
                // applied at once.
                scaleFragment.invoiceItem.scale_locked = !scaleFragment.invoiceItem.scale_locked;
                scaleFragment.updateScaleButtons(scaleFragment.getView());
                if (!scaleFragment.invoiceItem.scale_locked && scaleFragment.scaleService != null) {
                    scaleFragment.onScaleWeight(scaleFragment.scaleService.lastReading, false);
                    break;
                }

                break;
            case 5:
                Fragment currentFragment = this.fragment;
                androidx.fragment.app.FragmentActivity activity = currentFragment.getActivity();
                if (activity instanceof FragmentListener) {
                    ((FragmentListener) activity).onFragmentSelected(currentFragment);
                }

                break;
            case 6:
                InvoiceEditFragment noteTarget = this.fragment;
                // The dialog starts with the item's current note, and request code 1 on the target
                // fragment routes the result back to this fragment.
                NoteDialogFragment dialog = NoteDialogFragment.newInstance(noteTarget.getString(R.string.label_comment), noteTarget.invoiceItem.acNote, true);
                dialog.setTargetFragment(noteTarget, 1);
                dialog.show(noteTarget.getParentFragmentManager(), "tagNote");

                break;
            case 7:
                InvoiceEditFragment scannerFragment = this.fragment;

                // Launched through the fragment's resultLauncher, so the scan result comes back to
                // that launcher's callback.
                Intent intent = new Intent(scannerFragment.getActivity().getApplicationContext(), BarcodeScannerStarter.class);
                scannerFragment.resultLauncher.launch(intent);

                break;
            case 8:
                this.fragment.listener.onInvoiceChanged();

                break;
            default:
                // Only the first character of the button label is used.
                String text = ((Button) view).getText().toString();

                Character key = Character.valueOf(text.charAt(0));

                boolean digit = Character.isDigit(key.charValue());

                InvoiceEditFragment updatedFragment = this.fragment;
                // A dot is accepted only once and not as the first character
                if (digit || "." . equals (key.toString()) && !updatedFragment.keypadText.getText().toString().contains(".") && updatedFragment.keypadText.getText().length() > 0) {
                    String currentText = updatedFragment.keypadText.getText().toString();
                    // Once a dot exists, a digit is appended only while the decimals so far number
                    // fewer than 2 in mode 0, 4 in mode 2 and 3 in mode 1. For example, in mode 0
                    // "1.5" becomes "1.57", but "1.57" takes no more digits. Mode 3 has no branch,
                    // so no digit is added after the dot.
                    if (!currentText.contains(".")) {
                        updatedFragment.keypadText.setText(

                                updatedFragment.keypadText.getText().toString() + key);

                    } else if (this.fragment.keypadMode == 0 && currentText.indexOf(".") + 2 >= currentText.length()) {
                        updatedFragment.keypadText.setText(
                            updatedFragment.keypadText.getText().toString() + key);
                    } else if (this.fragment.keypadMode == 2 && currentText.indexOf(".") + 4 >= currentText.length()) {
                        updatedFragment.keypadText.setText(
                                updatedFragment.keypadText.getText().toString() + key);
                    } else if (this.fragment.keypadMode == 1 && currentText.indexOf(".") + 3 >= currentText.length()) {
                        updatedFragment.keypadText.setText(
                                updatedFragment.keypadText.getText().toString() + key);
                    }
                }

                // The delete button is enabled exactly when keypadText holds text.
                updatedFragment.deleteButton.setEnabled(updatedFragment.keypadText.getText().length() != 0);
        }
    }
}
