package app.task;

import android.view.View;

import app.config.printer.PrinterConfigController;
import app.dialog.YesNoDialogFragment;
import app.product3.ProductDetailFragment;

import si.a1.blagajna.R;

/**
 * The runtime type of target must match type: 0 needs RsPrinterDetailFragment, 1 needs
 * ProductDetailFragment, and any other value needs PrinterConfigController. A mismatch throws
 * ClassCastException.
 */
public final class PrinterLongClickListener implements View.OnLongClickListener {
    public final int type;
    public final Object target;

    public PrinterLongClickListener(Object obj, int i) {
        this.type = i;
        this.target = obj;
    }

    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View it) {
        int i = this.type;
        Object obj = this.target;
        YesNoDialogFragment dialog;
        switch (i) {
            case 0:
                RsPrinterDetailFragment activity = (RsPrinterDetailFragment) obj;
                dialog = YesNoDialogFragment.newInstance(activity.getString(R.string.label_logo), activity.getString(R.string.label_delete_logo));
                // RsPrinterDetailFragment recognises the confirmation by the tag "tag_DeleteLogo".
                dialog.setTargetFragment(activity, 1001);
                dialog.show(activity.getParentFragmentManager(), "tag_DeleteLogo");
                break;
            case 1:
                ProductDetailFragment activity2 = (ProductDetailFragment) obj;
                dialog = YesNoDialogFragment.newInstance(activity2.getString(R.string.title_product), activity2.getString(R.string.label_delete_picture));
                dialog.setTargetFragment(activity2, 1001);
                dialog.show(activity2.getParentFragmentManager(), "TagDeletePicture");
                break;
            default:
                PrinterConfigController controller = (PrinterConfigController) obj;
                dialog = YesNoDialogFragment.newInstance(controller.fragment.getString(R.string.label_logo), controller.fragment.getString(R.string.label_delete_logo));
                dialog.setTargetFragment(controller.fragment, 1001);
                dialog.show(controller.fragment.getParentFragmentManager(), "tag_DeleteLogo");
                break;
        }
        // Returning true consumes the long press, so the logo's normal click does not also fire.
        return true;
    }
}
