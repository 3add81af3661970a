/*
 * Shows and edits a scanned document. onCreate loads the document by the id in its arguments
 * through a background DocumentLoader, and populateView fills in the number, note, partner and
 * sync flag. Edits are saved through a background DocumentSaveTask, either from the confirm menu
 * item or automatically on pause while the document is in WORK status. Load and save requests are
 * numbered by counters so a result can be checked with isCurrentRequest against the newest number
 * and the fragment's attachment to a live activity. Delete and confirm appear in the options menu
 * only for WORK documents.
 */
package app.document.scan;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import app.asynctask.UiTaskRunner;
import app.enums.DocumentStatus;
import app.print.PrinterSession;
import app.util.ViewUtil;

import eu.ralsaren.pantheonra.entity.Document;
import eu.ralsaren.pantheonra.entity.DocumentItem;
import eu.ralsaren.pantheonra.entity.Partner;

import org.greenrobot.eventbus.EventBus;

import si.a1.blagajna.R;

public class DocumentScanDetailFragment extends Fragment {
    /**
     * Set to null after a delete; the methods below return early or hide controls while it is
     * null.
     */
    public Document document;
    public final UiTaskRunner executor = UiTaskRunner.INSTANCE;
    public EditText noteField;
    public EditText numberField;
    /**
     * Each counter is pre-incremented before a task is started, and the task carries that number
     * so isCurrentRequest can compare it with the latest one.
     */
    public int loadRequestCount = 0;
    public int saveRequestCount = 0;
    public int syncCount = 0;
    public final ActivityResultLauncher imageLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new DispatchingListener(this, 0));

    /**
     * True only when requestNumber equals latestRequest and the fragment is added to an activity
     * that exists and is neither finishing nor destroyed. For example, a save numbered 3 checked
     * after saveRequestCount has reached 4 returns false.
     */
    public static boolean isCurrentRequest(DocumentScanDetailFragment documentScanDetailFragment, int requestNumber, int latestRequest) {
        if (requestNumber != latestRequest || !documentScanDetailFragment.isAdded()) {
            return false;
        }
        Activity activity = documentScanDetailFragment.getActivity();
        return (activity == null || activity.isFinishing() || activity.isDestroyed()) ? false : true;
    }
    public void saveDocument(boolean confirm, boolean syncToPantheon) {
        // Nothing is saved without a document or an inflated view, because the note and sync state
        // are read from the view.
        if (this.document == null || getView() == null) {
            return;
        }
        String note = ViewUtil.getViewText(getView(), R.id.Note);
        boolean sync = ViewUtil.isViewChecked(getView(), R.id.SyncToPantheon);
        // The pre-increment means the first save is numbered 1, and each later save supersedes the
        // earlier ones.
        int request = ++this.saveRequestCount;
        UiTaskRunner executor = this.executor;
        executor.executeIo(new DocumentSaveTask(this, confirm, note, sync, request, syncToPantheon));
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setHasOptionsMenu(true);
        Bundle arguments = getArguments();
        // Without a document id the activity is finished and no load starts, but the camera check
        // below still runs.
        if (arguments == null || !arguments.containsKey("document_id")) {
            Toast.makeText(getContext(), R.string.label_missing_document_id, Toast.LENGTH_SHORT).show();
            getActivity().finish();
        } else {
            long documentId = arguments.getLong("document_id");
            int request = ++this.loadRequestCount;
            UiTaskRunner executor = this.executor;
            executor.executeIo(new DocumentLoader(this, documentId, request, 0));
        }

        // Runs only on a first creation, since bundle is null then and not when state is restored,
        // so a recreated fragment does not post addImage again.
        if (arguments != null && bundle == null && arguments.containsKey("open_camera")
                && arguments.getBoolean("open_camera")) {
            EventBus.getDefault().post("addImage");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (this.document != null && this.document.status() == DocumentStatus.WORK) {
            menu.add(0, 10, 2, R.string.menu_delete)
                    .setIcon(R.drawable.ic_trash)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            // Confirm is offered only when the document already has at least one item.
            if (DocumentItem.queryAll(this.document.id).size() > 0) {
                menu.add(0, 24, 0, R.string.menu_confirm_scan)
                        .setIcon(R.drawable.ic_save_grey)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_document_scan_detail, container, false);
        populateView(view);
        // The save area and editors are shown only to a super admin and only when a document is
        // already present; otherwise the area stays invisible but keeps its space.
        if (!PrinterSession.getOrLoadUser().isSuperAdmin() || this.document == null) {
            ViewUtil.setViewVisibility(view, R.id.saveLayout, View.INVISIBLE);
        } else {
            ViewUtil.setViewVisibility(view, R.id.saveLayout, View.VISIBLE);
            setupEditors(view);
        }
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (this.document == null) {
            return super.onOptionsItemSelected(item);
        }
        int itemId = item.getItemId();
        switch (itemId) {
            case 10:
                // The field is cleared after deleting so the check in onPause no longer saves the
                // deleted document.
                this.document.deleteCascade();
                this.document = null;
                getActivity().finish();
                return true;
            case 24:
                // Confirming passes true for both flags, whereas the automatic save in onPause
                // passes false for both.
                saveDocument(true, true);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.document != null && this.document.status() == DocumentStatus.WORK) {
            saveDocument(false, false);
        }
    }

    public void populateView(View view) {
        if (view == null || this.document == null) {
            return;
        }
        ViewUtil.setViewText(view, R.id.Number, this.document.document_ref);
        ViewUtil.setViewText(view, R.id.Note, this.document.note);
        ViewUtil.setCheckedState(view, R.id.SyncToPantheon, this.document.sync_to_pantheon);

        // Disable number editing
        ViewUtil.setViewEnabled(view, R.id.Number, false);
        Long partnerId = this.document.partner_id;
        if (partnerId != null) {
            Partner partner = Partner.get(partnerId);
            ViewUtil.setViewText(view, R.id.Partner, partner != null ? partner.name : null);
        }
        // Documents not in WORK status get read-only note and sync controls and no click
        // listeners.
        if (this.document.status() != DocumentStatus.WORK) {
            ViewUtil.setViewEnabled(view, R.id.Note, false);
            ViewUtil.setViewEnabled(view, R.id.SyncToPantheon, false);
            return;
        }
        View partnerView = view.findViewById(R.id.Partner);
        View addPartnerView = view.findViewById(R.id.buttonAddPartner);
        // Partner selection is wired up only for documents of type "A".
        if (this.document.type.equals("A")) {
            partnerView.setOnClickListener(new ButtonClickListener(this, 1));
            addPartnerView.setOnClickListener(new ButtonClickListener(this, 2));
        }
        View button = view.findViewById(R.id.addNewScan);
        button.setOnClickListener(new ActionClickListener(this, 0));
    }
    public void setupEditors(View view) {
        ViewUtil.setViewEnabled(view, R.id.Note, true);
        // populateView disabled the number field, and it is re-enabled only while the document
        // reference is still empty.
        boolean isEmpty = TextUtils.isEmpty(this.document.document_ref);
        if (isEmpty) {
            ViewUtil.setViewEnabled(view, R.id.Number, true);
        }
        this.noteField = (EditText) view.findViewById(R.id.Note);
        this.noteField.setFocusable(true);
        this.noteField.setFocusableInTouchMode(true);
        this.numberField = (EditText) view.findViewById(R.id.Number);
        this.numberField.setFocusable(true);
        this.numberField.setFocusableInTouchMode(true);
        ((Button) view.findViewById(R.id.save)).setOnClickListener(new ButtonClickListener(this, 0));
    }
}
