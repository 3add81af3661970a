/*
 * Shows scanned documents in a vertical list and reloads them each time the activity resumes.
 * onCreate builds the RecyclerView and a RecordListAdapter over the documents list. onResume
 * refills that same list from Document.queryRegularScan and applies a diff to the adapter. The
 * menu's single item creates a new document and opens its detail screen.
 */
package eu.ralsaren.pantheonra.view.scan;

import app.document.scan.DispatchingListener;
import app.document.scan.RecordListAdapter;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.navigation.BaseHelpActivity;

import app.printer.CommandBuilder;

import app.protocol.DiffHelper;

import eu.ralsaren.pantheonra.entity.Document;

import java.util.ArrayList;
import java.util.List;

import si.a1.blagajna.R;

public class DocumentScanListActivity extends BaseHelpActivity {

	public final ArrayList documents = new ArrayList<>();
	public RecyclerView recyclerView;
	public RecordListAdapter adapter;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_document_scan_list);

		recyclerView = findViewById(R.id.scannedDocList);
		// Orientation 1 is LinearLayoutManager.VERTICAL; false keeps items in normal rather than
		// reversed order.
		recyclerView.setLayoutManager(new LinearLayoutManager(this, 1, false));
		adapter = new RecordListAdapter(this, documents);
		adapter.extra = new DispatchingListener(this, 1);
		recyclerView.setAdapter(adapter);
	}

	public static final int DEFAULT_FLAG;

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.add(0, 1, 1, R.string.menu_new);
		menuItem.setIcon(R.drawable.ic_plus_grey);
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		super.onCreateOptionsMenu(menu);
		return true;
	}

	static {
		DEFAULT_FLAG = 0;
	}


	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId())
				{
			case 1:
				// Item id 1 matches the item added in onCreateOptionsMenu; a new document is
				// created here and its id passed to the detail screen with the flag true.
				DocumentScanDetailActivity.launch(Document.createDocument().id, this, true);
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public final void onResume() {
		super.onResume();
		// The list is refilled in place because this same instance was handed to the adapter in
		// onCreate.
		documents.clear();
		documents.addAll(Document.queryRegularScan());
		DiffHelper.applyDiff(adapter, (ArrayList) adapter.sourceList, (List) adapter.items, new CommandBuilder(2));
	}

}
