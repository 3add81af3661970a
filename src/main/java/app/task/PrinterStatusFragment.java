/*
 * Dialog that lists status items read from a fiscal printer. The constructor picks the printer
 * from the country setting, reusing the shared static printer in ObvimexPrinterContainerService or
 * creating one, and writes its choice back there. onCreate copies the printer's items into a list
 * once, and onCreateView shows that same list in a RecyclerView with one simple text row per item.
 */
package app.task;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.ralsaren.pantheonra.print.ObvimexPrinterContainerService;

import app.adapters.InvoiceListAdapter;
import app.config.FiscalConfig;
import app.fiscal4.CashRegisterContract;
import app.fiscal4.PrinterModel;
import app.util.ViewUtil;
import fiscal.rs.RsPrinterAdapter;

import java.util.ArrayList;

import si.a1.blagajna.R;

public class PrinterStatusFragment extends DialogFragment {
    public final CashRegisterContract printer;
    public final ArrayList statusItems;
    public RecyclerView statusList;

    public PrinterStatusFragment() {
        int country = FiscalConfig.getCountry().ordinal();
        CashRegisterContract printer = ObvimexPrinterContainerService.printer;
        // Reuse the shared printer, or create one for the country's model
        if (country != 0 && country != 1) {
            // Country ordinals 0, 1 and any above 3 get no printer at all; ordinal 2 creates a
            // GALEB model and 3 a DATECS model, but only when no printer is shared yet.
            if (country == 2) {
                if (printer == null) {
                    printer = RsPrinterAdapter.createPrinter(PrinterModel.GALEB);
                }
            } else if (country == 3) {
                if (printer == null) {
                    printer = RsPrinterAdapter.createPrinter(PrinterModel.DATECS);
                }
            } else {
                printer = null;
            }
        } else {
            printer = null;
        }
        // Writing the choice back lets later openings reuse it, and it clears the shared printer
        // for ordinals that have no model.
        ObvimexPrinterContainerService.printer = printer;
        this.printer = printer;
        this.statusItems = new ArrayList();
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        try {
            // With no printer the call throws and lands in the catch, as does any failure from
            // getItems, so the dialog opens with an empty list and a toast.
            this.statusItems.addAll(this.printer.getItems());
        } catch (Exception e) {
            ViewUtil.showShortToastText("Error getting printer status");
        }
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.fragment_rs_printer_status, viewGroup, false);
        this.statusList = (RecyclerView) inflate.findViewById(R.id.list);
        RecyclerView recyclerView = this.statusList;
        getActivity();
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        // The adapter gets the same list instance that onCreate filled before the view was
        // created.
        this.statusList.setAdapter(new InvoiceListAdapter(layoutInflater, this.statusItems, android.R.layout.simple_list_item_1));
        return inflate;
    }
}
