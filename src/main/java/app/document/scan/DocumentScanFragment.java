/*
 * Shows the scanned images attached to one document in a grid, lets the user add new scans through
 * a crop screen and removes a scan after a yes/no confirmation. onCreate loads the document and
 * its items into a list that the adapter shares as its source, and onCreateView attaches that
 * adapter to the grid. New scans start from the menu, the "open_camera" argument or an "addImage"
 * event posted on the default EventBus. After a deletion, reloadItems refills the shared list and
 * diffs it against the adapter's snapshot.
 */
package app.document.scan;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.canhub.cropper.CropImageContract;
import com.canhub.cropper.CropImageContractOptions;
import com.canhub.cropper.CropImageOptions;
import com.canhub.cropper.CropImageView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.dialog.YesNoDialogListener;

import app.enums.DocumentStatus;

import app.holder.TypedHolder;

import app.printer.CommandBuilder;

import app.protocol.DiffHelper;

import eu.ralsaren.pantheonra.entity.Document;
import eu.ralsaren.pantheonra.entity.DocumentItem;
import eu.ralsaren.pantheonra.entity.DocumentItemLink;
import eu.ralsaren.pantheonra.view.tables.productsearch.CustomGridLayoutManager;

import java.util.ArrayList;

import org.greenrobot.eventbus.ThreadMode;

import si.a1.blagajna.R;

public class DocumentScanFragment
        extends Fragment
        implements YesNoDialogListener {

    /**
     * The document whose scans are shown; loaded once in onCreate from the "document_id" argument,
     * and its id keys every item query and link lookup.
     */
    public Document document;

    public RecyclerView recyclerView;

    public ItemListAdapter adapter;

    /**
     * Id of the scanned item the delete confirmation acts on; saved in onSaveInstanceState and
     * restored in onCreate so a pending confirmation survives recreation.
     */
    public Long scannedItemId;

    public ActivityResultLauncher cropLauncher;

    /**
     * Passed to the adapter as its source list, so clearing and refilling it in reloadItems
     * changes what the grid reads before the diff is applied.
     */
    public final ArrayList items = new ArrayList();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey("document_id")) {
            document = Document.get(arguments.getLong("document_id"));
        }
        else {
            Toast.makeText(getContext(), R.string.label_missing_document_id, Toast.LENGTH_SHORT).show();
            // With no id, the host activity finishes and nothing is loaded.
            getActivity().finish();
            return;
        }

        // Registration has to happen here, before the fragment is started, because the Activity
        // Result API rejects registering later; crop results are delivered to the holder's
        // onResult.
        cropLauncher = registerForActivityResult(new CropImageContract(), new TypedHolder(this, 2)::onResult);

        ArrayList<DocumentItem> allItems = DocumentItem.queryAll(document.id);
        this.items.addAll(allItems);

        Context context = getContext();
        boolean isTablet = getResources().getBoolean(R.bool.tablet);
        // Density is truncated to an int, so on a 2.75 density phone a cell is 2 * 100 = 200
        // pixels rather than 275.
        int density = (int) getResources().getDisplayMetrics().density;
        int spanWidth = isTablet ? density * 200 : density * 100;
        this.adapter = new ItemListAdapter(context, this.items, spanWidth);
        if (savedInstanceState != null && savedInstanceState.containsKey("scannedItemId")) {
            this.scannedItemId = savedInstanceState.getLong("scannedItemId");
        }
        // Requiring savedInstanceState to be null opens the camera only on first creation, not
        // again after a rotation.
        if (arguments != null && savedInstanceState == null && arguments.containsKey("open_camera")
                &&
                arguments.getBoolean("open_camera")) {
            this.startScan();
        }
    }

    @Override
    public void onPositive(DialogFragment dialog) {
        // Only the delete-scan dialog is handled; any other tag falls through with no effect.
        if (dialog.getTag().equals("tag_DeleteScan")) {
            DocumentItemLink documentItemLink = DocumentItemLink.getDocumentItemLink(this.document.id,
                    this.scannedItemId);
            documentItemLink.delete();
            // An item can be linked to several documents, so the item itself is deleted only when
            // this was its last link, e.g. 1 link before, 0 after, item deleted.
            boolean toDelete = DocumentItemLink.queryByDocumentItemId(scannedItemId).size() == 0;
            if (toDelete) {
                DocumentItem item = DocumentItem.get(scannedItemId.longValue());
                item.delete();
            }
            this.reloadItems();
            if (this.items.size() == 0) {
                this.getActivity().invalidateOptionsMenu();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Adding scans is offered only while the document is in WORK status; item id 1 is the id
        // onOptionsItemSelected matches.
        if (this.document != null && this.document.status() == DocumentStatus.WORK) {
            menu.add(0, 1, 1, R.string.menu_new)
                    .setIcon(R.drawable.add_new_document)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM |
                            MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.fragment_document_scan_images, viewGroup, false);
        recyclerView = inflate.findViewById(R.id.scannedFilesGridVIew);
        int spanWidth = getResources().getBoolean(R.bool.tablet) ? 200 : 100;
        recyclerView.setLayoutManager(new CustomGridLayoutManager(getContext(), spanWidth));
        recyclerView.setAdapter(this.adapter);

        // The adapter gets back-references to this fragment only for WORK documents; for any other
        // status fromKeys and toIds stay null.
        if (this.document != null && this.document.status() == DocumentStatus.WORK) {
            this.adapter.toIds = new FragmentRef(this);
            this.adapter.fromKeys = new FragmentRef(this);
        }
        return inflate;
    }

    @Override
    public void onNegative(DialogFragment dialog) {
    }

    @Override
    public void onCancelled(DialogFragment dialog) {
    }

    /**
     * Delivered on the main thread while the fragment is between onStart and onStop; any String
     * other than "addImage" is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(String key) {
        if (key.equals("addImage")) {
            startScan();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != 1) {
            return super.onOptionsItemSelected(item);
        }
        startScan();
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (this.scannedItemId != null) {
            outState.putLong("scannedItemId", this.scannedItemId);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pairing register here with unregister in onStop means events arrive only while the
        // fragment is started and the bus drops its reference when it stops.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    public void startScan() {
        // Opens the crop screen with no preset image (null uri), centered, with guidelines on and
        // a snap radius of 8; the cropped result returns through cropLauncher.
        CropImageOptions options = new CropImageOptions();
        CropImageContractOptions contractOptions = new CropImageContractOptions(null, options);
        options.scaleType = CropImageView.ScaleType.CENTER;
        options.guidelines = CropImageView.Guidelines.ON;
        options.snapRadius = 8;
        options.cropMenuCropButtonTitle = "Crop";
        this.cropLauncher.launch(contractOptions);
    }

    public void reloadItems() {
        // Clearing first lets deleted items drop out; without it the query result would be
        // appended after the old entries.
        this.items.clear();
        ArrayList<DocumentItem> allItems = DocumentItem.queryAll(this.document.id.longValue());
        this.items.addAll(allItems);
        ItemListAdapter adapter = this.adapter;
        // diffs the adapter's previous snapshot against the reloaded list
        DiffHelper.applyDiff(adapter, adapter.items, adapter.source, new CommandBuilder(1));
    }
}
