/*
 * Handles long presses that ask to delete an image by showing a yes/no confirmation dialog. The
 * class of the target depends on type: 0 is the printer detail fragment, 1 a product detail
 * fragment, and anything else a printer config controller whose fragment field is used. The dialog
 * gets that fragment as target with request code 1001 and a tag that the fragment's confirmation
 * callback checks, as RsPrinterDetailFragment does for tag_DeleteLogo.
 */
package app.task;

import android.view.View;

import app.config.printer.PrinterConfigController;
import app.dialog.YesNoDialogFragment;
import app.product3.ProductDetailFragment;

import si.a1.blagajna.R;

public final class PrinterLongClickListener implements View.OnLongClickListener {
    public final int type;
    /**
     * Held as Object because its class varies with type; a mismatched pair fails with
     * ClassCastException on the long press.
     */
    public final Object target;

    public PrinterLongClickListener(Object target, int type) {
        this.type = type;
        this.target = target;
    }

    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View it) {
        YesNoDialogFragment dialog;
        switch (this.type) {
            case 0:
                RsPrinterDetailFragment printerFragment = (RsPrinterDetailFragment) this.target;
                dialog = YesNoDialogFragment.newInstance(printerFragment.getString(R.string.label_logo), printerFragment.getString(R.string.label_delete_logo));
                dialog.setTargetFragment(printerFragment, 1001);
                dialog.show(printerFragment.getParentFragmentManager(), "tag_DeleteLogo");
                break;
            case 1:
                ProductDetailFragment productFragment = (ProductDetailFragment) this.target;
                dialog = YesNoDialogFragment.newInstance(productFragment.getString(R.string.title_product), productFragment.getString(R.string.label_delete_picture));
                dialog.setTargetFragment(productFragment, 1001);
                dialog.show(productFragment.getParentFragmentManager(), "TagDeletePicture");
                break;
            default:
                PrinterConfigController controller = (PrinterConfigController) this.target;
                dialog = YesNoDialogFragment.newInstance(controller.fragment.getString(R.string.label_logo), controller.fragment.getString(R.string.label_delete_logo));
                dialog.setTargetFragment(controller.fragment, 1001);
                dialog.show(controller.fragment.getParentFragmentManager(), "tag_DeleteLogo");
                break;
        }
        // Returning true consumes the long press, so no regular click is delivered for it.
        return true;
    }
}
