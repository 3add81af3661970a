/*
 * Shows the master-data menu as a two-pane screen: every MasterDataSection value fills a
 * RecyclerView through an InventoryAdapter, and clicks on the list go to a DispatchingListener
 * bound to this activity. On phones only the list is visible and the detail container is hidden,
 * while on larger screens both panes show. Creating the screen also starts ScaleService.
 */
package eu.ralsaren.pantheonra.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import app.bluetooth.PrinterCommands;
import app.config.FiscalConfig;
import app.divider.ListDividerDecoration;
import app.document.scan.DispatchingListener;
import app.inventory.ui.InventoryAdapter;
import app.navigation.BaseHelpActivity;
import app.navigation.MasterDataSection;
import app.printer.CommandBuilder;
import app.text.StringUtils;
import app.util.AppUtils;

import eu.ralsaren.pantheonra.ScaleService;

import java.util.ArrayList;
import java.util.Collections;

import si.a1.blagajna.R;

public class MasterDataActivity extends BaseHelpActivity {
    /**
     * The activated item position, saved with the instance state.
     */
    public int mActivatedPosition = ListView.INVALID_POSITION;
    public final CommandBuilder appSettings = FiscalConfig.createFiscalConnection();
    public RecyclerView sectionList;
    public InventoryAdapter adapter;
    public View detailContainer;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_config_twopane);

        sectionList = findViewById(R.id.section_list);
        detailContainer = findViewById(R.id.section_detail_container);

        // Raw ArrayList handed to InventoryAdapter; Collections.addAll keeps the array order, so
        // all MasterDataSection constants appear in declaration order with no filtering.
        final ArrayList entries = new ArrayList<>();
        Collections.addAll(entries, MasterDataSection.values());

        StringUtils.setupRecyclerView(1, sectionList);
        sectionList.addItemDecoration(new ListDividerDecoration(this, R.drawable.section_menu_list_divider));

        PrinterCommands stringPrinter = new PrinterCommands(17);

        adapter = new InventoryAdapter(getLayoutInflater(), entries, stringPrinter);
        // The listener is set before setAdapter, so it is in place before the list shows any row.
        adapter.listener = new DispatchingListener(this, 14);

        sectionList.setAdapter(adapter);

        // The list is visible in both branches; only the detail pane depends on the isPhone result
        // from the base activity.
        if (isPhone()) {
            sectionList.setVisibility(View.VISIBLE);
            detailContainer.setVisibility(View.GONE);
        } else {
            sectionList.setVisibility(View.VISIBLE);
            detailContainer.setVisibility(View.VISIBLE);
        }

        // Start the scale service
        AppUtils.startServiceSafely(this, new Intent(this, ScaleService.class), "MasterDataActivity");
    }

    @Override
    public final void onSaveInstanceState(final Bundle outState) {
        // The position is written under "activated_position" only when it differs from
        // INVALID_POSITION, so an unset position leaves that key out of the bundle.
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            outState.putInt("activated_position", mActivatedPosition);
        }
        super.onSaveInstanceState(outState);
    }
}
