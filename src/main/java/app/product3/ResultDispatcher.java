/*
 * Routes callbacks from several screens through one class. Each interface method casts owner to
 * the type it serves, so an instance must be registered only for the callback that matches its
 * owner, or the cast throws ClassCastException. Product selection adds a part row to the product
 * detail listening to the chooser, create wraps payment types for a list adapter, item clicks open
 * the incoming-invoice item editor, and activity results update one of three invoice fragments.
 */
package app.product3;

import android.app.Activity;
import android.widget.LinearLayout;

import app.adapters.ItemFactory;
import app.bill.ItemClickListener;
import app.document.scan.BackgroundTask;
import app.fiscal2.MoneyAmount;
import app.invoice.InvoiceAddDynamicProductFragment;
import app.invoice.InvoiceDataFragment;
import app.invoice.InvoiceEditFragment;
import app.orders.ConfigurableListAdapter;
import app.payment.ui.PaymentTypeModel;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import eu.ralsaren.pantheonra.entity.PaymentType;
import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.entity.ProductPart;
import eu.ralsaren.pantheonra.view.register.IncomingInvoiceActivity;

import si.a1.blagajna.R;

/**
 * Dispatches callbacks to their owners; for activity results {@code kind} selects the owner's type.
 */
public final class ResultDispatcher implements ProductSelectionListener, ItemClickListener, ActivityResultCallback, ItemFactory{
    /**
     * kind is read only by onActivityResult. The other callbacks cast owner to a fixed type regardless of
     * kind.
     */
    public final int kind; // 2=InvoiceDataFragment, 3=InvoiceAddDynamicProductFragment, other=InvoiceEditFragment
    public final Object owner;

    public ResultDispatcher(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onProductSelected(int requestCode, Product selectedProduct) {
        // The chooser always dismisses itself at the end, including when selectedProduct is null.
        ProductChooserFragment self = (ProductChooserFragment) owner;

        ProductDetailFragment listener = self.selectionListener;

        if (selectedProduct != null) {
            // An existing part for the same child product is reused, so picking a product twice
            // updates one part instead of adding a second. Its quantity is the parent's
            // default_quantity, or one when that is null.
            ProductPart part = listener.entity.findPartByChildProductId(selectedProduct.id);
            if (part == null) {
                part = new ProductPart();
            }

            part.child_product_id = selectedProduct.id;
            part.product_id = listener.entity.id;
            part.quantity = (listener.entity.default_quantity != null) ?
                listener.entity.default_quantity : MoneyAmount.ONE;
            part.measure_id = selectedProduct.measure_id;

            // The row is added only while the detail fragment still has a view.
            if (listener.getView() != null) {
                LinearLayout layoutParts = listener.getView().findViewById(R.id.layoutParts);
                listener.addPartRow(part, layoutParts);
            }
        }

        self.dismiss();
    }

    @Override
    public Object create(final Object item) {
        ConfigurableListAdapter adapter = (ConfigurableListAdapter) owner;
        PaymentType aPT = (PaymentType) item;
        // Each model is given the adapter's selectionState set along with its payment type.
        return new PaymentTypeModel(aPT, (java.util.HashSet) adapter.selectionState);
    }

    @Override
    public void onItemSelected(final int index) {
        IncomingInvoiceActivity activity = (IncomingInvoiceActivity) owner;
        IncomingInvoiceActivity.showItemEditor(activity, index);
    }

    @Override
    public void onActivityResult(Object argument) {
        ActivityResult aar2;
        switch (kind) {
            default: // InvoiceEditFragment
                InvoiceEditFragment self = (InvoiceEditFragment) owner;
                aar2 = (ActivityResult) argument;
                // Results are used only with RESULT_OK and data. SCAN_RESULT is stored in the
                // item's note and shown, while SCANNED_BARCODE is only shown in the note view;
                // either one adds the item through the listener.
                if (aar2.getResultCode() == Activity.RESULT_OK) {
                    android.content.Intent resultData2 = aar2.getData();
                    if (resultData2 != null) {
                        if (resultData2.hasExtra("SCAN_RESULT")) {
                            self.invoiceItem.acNote = resultData2.getStringExtra("SCAN_RESULT");
                            self.noteView.setText(self.invoiceItem.acNote);
                            self.listener.addItem(self.invoiceItem);
                        }

                        if (resultData2.hasExtra("SCANNED_BARCODE")) {
                            String note = resultData2.getStringExtra("SCANNED_BARCODE");
                            self.noteView.setText(note);
                            self.listener.addItem(self.invoiceItem);
                        }
                    }
                }
                break;

            case 2:
                InvoiceDataFragment self2 = (InvoiceDataFragment) owner;
                aar2 = (ActivityResult) argument;
                if (aar2.getResultCode() == Activity.RESULT_OK) {
                    android.content.Intent resultData3 = aar2.getData();
                    if (resultData3 != null) {
                        // A missing or negative "result" extra, whose default is -1, gives a null
                        // id: 42 stays 42 and -1 becomes null.
                        Long resultId = resultData3.getLongExtra("result", -1) < 0L ? null : resultData3.getLongExtra("result", -1);

                        // With an invoice loaded, the pending sequence number is raised and passed
                        // with the id to a background task; without one the partner field is
                        // cleared.
                        if (self2.invoice != null) {
                            int pendingSeq = ++self2.pendingSequence;
                            self2.executor.executeIo(new BackgroundTask(pendingSeq, 17,
                                self2, resultId));
                        } else {
                            self2.partnerView.setText(null);
                        }
                    }
                }
                break;

            case 3:
                InvoiceAddDynamicProductFragment self3 = (InvoiceAddDynamicProductFragment) owner;
                ActivityResult res = (ActivityResult) argument;
                android.content.Intent data3 = res.getData();
                if (res.getResultCode() == Activity.RESULT_OK && data3 != null) {
                    // A part with quantity one for the created product is added only when the id
                    // is valid and the fragment still has a view.
                    Long newProductId = data3.getLongExtra("result", -1) < 0L ? null : data3.getLongExtra("result", -1L);
                    if (newProductId != null && self3.getView() != null) {
                        LinearLayout layoutParts = self3.getView().findViewById(R.id.layoutParts);
                        ProductPart part = new ProductPart();
                        part.child_product_id = newProductId;
                        part.product_id = self3.product.id;
                        part.quantity = MoneyAmount.ONE;
                        self3.addPartRow(part, layoutParts);
                    }
                }
                break;

        }
    }
}
