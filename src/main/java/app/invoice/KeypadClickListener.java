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

/**
 * Action ids 0–8 are fixed commands. Any other id treats the view as a keypad key and uses the
 * first character of its label.
 */
public final class KeypadClickListener implements View.OnClickListener {

    public final int actionId;
    public final InvoiceEditFragment fragment;

    public KeypadClickListener(InvoiceEditFragment fragment, int i) {
        this.actionId = i;
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        switch (this.actionId) {

            case 0:
                // The view's tag, as a string, identifies the item that changed.
                if (view.getTag() != null) {
                    String id2 = view.getTag().toString();
                    fragment.itemChanged(id2);
                }

                break;
            case 1:
                InvoiceEditFragment fragment = this.fragment;
                if (fragment.getView() != null) {
                    ToggleButton playButton = (ToggleButton) view;
                    // The toggles act as a single choice: only the clicked toggle can stay
                    // checked. The enter button carries the view's tag only while one toggle is
                    // checked.
                    fragment.quantityToggle.setChecked((fragment.quantityToggle.equals(playButton) ? playButton.isChecked() : false));
                    fragment.priceToggle.setChecked((fragment.priceToggle.equals(playButton) ? playButton.isChecked() : false));
                    fragment.discountToggle.setChecked((fragment.discountToggle.equals(playButton) ? playButton.isChecked() : false));
                    fragment.deliveryToggle.setChecked((fragment.deliveryToggle.equals(playButton) ? playButton.isChecked() : false));
                    boolean buttonEnabled = fragment.quantityToggle.isChecked() || fragment.priceToggle.isChecked() || fragment.discountToggle.isChecked() || fragment.deliveryToggle.isChecked();
                    fragment.enterButton.setTag(buttonEnabled ? view.getTag() : null);
                    // keypadMode is discount 0, quantity 1, price 2, delivery 3. With no toggle
                    // checked, the previous mode is kept.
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
                InvoiceEditFragment fragment1 = this.fragment;
                // Removes the last character. Delete stays enabled only while the text is not
                // empty.
                if (fragment1.keypadText.getText().length() > 0) {
                    fragment1.keypadText.setText(

                            fragment1.keypadText.getText().toString().substring(0, fragment1.keypadText.getText().toString().length() - 1));
                }

                ImageButton button = fragment1.deleteButton;
                boolean isGreaterThen0 = false;
                if (fragment1.keypadText.getText().length() != 0) {
                    isGreaterThen0 = true;
                }
                button.setEnabled(isGreaterThen0);
                break;
            case 3:
                InvoiceEditFragment.showDeleteConfirm(this.fragment);
                break;
            case 4:
                InvoiceEditFragment fragment3 = this.fragment;
                fragment3.invoiceItem.scale_locked = !fragment3.invoiceItem.scale_locked;
                fragment3.updateScaleButtons(fragment3.getView());
                // When the scale is unlocked, the last reading is applied at once.
                if (!fragment3.invoiceItem.scale_locked && fragment3.scaleService != null) {
                    fragment3.onScaleWeight(fragment3.scaleService.lastReading, false);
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
                InvoiceEditFragment fragment2 = this.fragment;
                NoteDialogFragment dialog = NoteDialogFragment.newInstance(fragment2.getString(R.string.label_comment), fragment2.invoiceItem.acNote, true);
                // Request code 1 routes the note result back to this fragment.
                dialog.setTargetFragment((Fragment) fragment2, 1);
                dialog.show(fragment2.getParentFragmentManager(), "tagNote");

                break;
            case 7:
                InvoiceEditFragment fragment4 = this.fragment;

                Intent intent = new Intent(fragment4.getActivity().getApplicationContext(), BarcodeScannerStarter.class);
                fragment4.resultLauncher.launch(intent);

                break;
            case 8:
                this.fragment.listener.onInvoiceChanged();

                break;
            default:
                String text = ((Button) view).getText().toString();

                Character valueOf = Character.valueOf(text.charAt(0));

                boolean digit = Character.isDigit(valueOf.charValue());

                InvoiceEditFragment updatedFragment = this.fragment;
                // A dot is accepted only once and not as the first character
                if (digit || "." . equals (valueOf.toString()) && !updatedFragment.keypadText.getText().toString().contains(".") && updatedFragment.keypadText.getText().length() > 0) {
                    String str = updatedFragment.keypadText.getText().toString();
                    if (!str.contains(".")) {
                        updatedFragment.keypadText.setText(

                                updatedFragment.keypadText.getText().toString() + valueOf);

                    } else if (this.fragment.keypadMode == 0 && str.indexOf(".") + 2 >= str.length()) {
                        updatedFragment.keypadText.setText(
                            updatedFragment.keypadText.getText().toString() + valueOf);
                    } else if (this.fragment.keypadMode == 2 && str.indexOf(".") + 4 >= str.length()) {
                        updatedFragment.keypadText.setText(
                                updatedFragment.keypadText.getText().toString() + valueOf);
                    } else if (this.fragment.keypadMode == 1 && str.indexOf(".") + 3 >= str.length()) {
                        updatedFragment.keypadText.setText(
                                updatedFragment.keypadText.getText().toString() + valueOf);
                    }
                }

                updatedFragment.deleteButton.setEnabled(updatedFragment.keypadText.getText().length() != 0);
        }
    }
}
