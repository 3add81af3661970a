package androidx.fragment.app;

import android.view.View;

import androidx.activity.OnBackPressedCallback;

import eu.ralsaren.pantheonra.view.config.ConfigActivity;
import eu.ralsaren.pantheonra.view.fenleFen.FenleFenActivity;
import eu.ralsaren.pantheonra.view.register.CashRegisterActivity;
import eu.ralsaren.pantheonra.view.register.FinishInvoiceActivity;

/**
 * The back press of a screen, chosen by kind. Kind 1 asks before leaving the wizard; kind 3 goes from
 * a phone's settings detail back to the section list, else closes; kind 4 goes from an item panel of
 * the register back to the product list, else closes; kind 5 closes the payment screen, telling the
 * register it is done when the invoice can no longer be edited.
 */
public final class ScreenBackPressCallback extends OnBackPressedCallback {
    public final Object owner;
    public final int kind;

    public ScreenBackPressCallback(Object owner, int kind) {
        super(true);
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void handleOnBackPressed() {
        switch (kind) {
            case 1:
                ((FenleFenActivity) owner).showExitDialog();
                break;
            case 3: {
                ConfigActivity activity = (ConfigActivity) owner;
                if (activity.isPhone() && activity.sectionList.getVisibility() != View.VISIBLE) {
                    activity.sectionList.setVisibility(View.VISIBLE);
                    activity.detailContainer.setVisibility(View.GONE);
                    activity.parentActivity = null;
                } else {
                    activity.finish();
                }
                break;
            }
            case 4: {
                CashRegisterActivity activity = (CashRegisterActivity) owner;
                if (activity.browseFragmentView != null && activity.browseFragmentView.getVisibility() != View.VISIBLE) {
                    activity.setSelectedPosition(-1);
                    activity.showPanel(0);
                } else {
                    activity.finish();
                }
                break;
            }
            case 5: {
                FinishInvoiceActivity activity = (FinishInvoiceActivity) owner;
                if (activity.viewModel != null && !activity.viewModel.isEditable()) {
                    activity.setResult(-1, activity.resultIntent);
                }
                activity.finish();
                break;
            }
            default:
                throw new IllegalStateException("No back press " + kind + " for " + owner);
        }
    }
}
