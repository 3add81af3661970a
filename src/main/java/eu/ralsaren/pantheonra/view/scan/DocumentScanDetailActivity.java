/*
 * Shows one scanned document on a screen made of two fragments, a detail pane and a list pane.
 * Both panes receive the same document id and camera flag. launch puts the id and flag into the
 * intent, and onCreate reads them back. onCreate then loads the document, saves it as WORK if it
 * has no status, and sets the action bar title from its reference. Each fragment is looked up by
 * its tag before it is added, so a recreated activity reuses the fragments the manager restored
 * instead of stacking duplicates.
 */
package eu.ralsaren.pantheonra.view.scan;

import app.document.scan.DocumentScanDetailFragment;
import app.document.scan.DocumentScanFragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import app.config.FiscalConfig;
import app.enums.DocumentStatus;
import app.navigation.BaseHelpActivity;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.entity.Document;

import si.a1.blagajna.R;

public class DocumentScanDetailActivity extends BaseHelpActivity {
    public Document document;
    public long documentId;
    public boolean takePicture = false;

    public static void launch(long id, Context context, boolean takePicture) {
        final Intent intent = new Intent(context, DocumentScanDetailActivity.class);
        intent.putExtra("takePicture", takePicture);
        intent.putExtra("documentId", id);
        FiscalConfig.createFiscalConnection();
        intent.putExtra("helpURL", PantheonRAApplication.app.getString(R.string.help_document_scan));
        context.startActivity(intent);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document_scan_detail);

        final Bundle extras = getIntent().getExtras();
        // Without extras, documentId keeps its default of 0 and takePicture stays false, and that
        // 0 is still passed to Document.get.
        if (extras != null) {
            takePicture = extras.getBoolean("takePicture");
            documentId = extras.getLong("documentId");
        }

        document = Document.get(documentId);
        // A document opened for the first time with no status is saved as WORK before anything
        // else reads it.
        if (document.status() == null) {
            document.save(DocumentStatus.WORK);
        }
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Because && binds tighter than ||, the test reads (length > 8 on a portrait phone) or
            // (length > 19 in landscape), and a null reference always skips it. A 12-character
            // reference uses applyTitle on a portrait phone but is set directly in landscape. A
            // portrait tablet never reaches applyTitle.
            if (document.document_ref != null && (
                    document.document_ref.length() > 8 && (isPhone() && isPortrait()) ||
                            !isPortrait() && document.document_ref.length() > 19
            )) {
                applyTitle(document.document_ref, actionBar, false);
            } else {
                // Short references, and a null reference, are set as the plain title.
                actionBar.setTitle(document.document_ref);
            }
        }

        final DocumentScanDetailFragment df =
                (DocumentScanDetailFragment)
                        getSupportFragmentManager().findFragmentByTag("tag_detail");
        // A fragment is added only when none with this tag exists, which keeps recreation from
        // adding a second detail pane.
        if (df == null) {
            final Fragment fragment = new DocumentScanDetailFragment();
            final Bundle args = new Bundle();
            args.putLong("document_id", documentId);
            args.putBoolean("open_camera", takePicture);
            fragment.setArguments(args);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(
                            R.id.layoutDetails,
                            fragment,
                            "tag_detail"
                    )
                    .commit();
        }

        // The list pane follows the same tag check and gets the same two arguments as the detail
        // pane.
        final DocumentScanFragment df2 = (DocumentScanFragment) getSupportFragmentManager().findFragmentByTag("tag_list");
        if (df2 == null) {
            final Fragment fragment = new DocumentScanFragment();
            final Bundle args = new Bundle();
            args.putLong("document_id", documentId);
            args.putBoolean("open_camera", takePicture);
            fragment.setArguments(args);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(
                            R.id.layoutList,
                            fragment,
                            "tag_list"
                    )
                    .commit();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Any animation still running on the details container is cancelled when the activity
        // pauses; the null check covers layouts without that view.
        final View mLayoutDetails = findViewById(R.id.layoutDetails);
        if (mLayoutDetails != null)
            mLayoutDetails.animate().cancel();
    }
}
