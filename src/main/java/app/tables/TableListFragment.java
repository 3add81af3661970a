/*
 * Shows the tables in a RecyclerView and adds new ones from a menu item. The TypedHolder2 in
 * tableList carries the TableSummary list as primary and the TableAdapter as secondary. That list
 * is also the adapter's items, so filling it changes what the adapter shows. TableSummary events
 * on the default EventBus, received between onStart and onStop, open TableActivity for that table.
 * The name of a new table comes from a NoteDialogFragment whose confirmation is handled in
 * onDateRangeConfirmed.
 */
package app.tables;

import app.holder.TypedHolder2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.YesNoDialogListener;
import app.dialog.NoteDialogFragment;

import eu.ralsaren.pantheonra.entity.Table;
import eu.ralsaren.pantheonra.view.tables.table.TableActivity;

import app.util.FormatUtils;
import app.util.ViewUtil;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.EventBus;

import org.greenrobot.eventbus.ThreadMode;

import app.printer.CommandBuilder;

import si.a1.blagajna.R;

import app.protocol.DiffHelper;
import app.divider.ListDividerDecoration;
import app.print.PrinterSession;

/***
 * Prikaz liste miz
 *
 * Lista ima gumb za dodajo nove mize.
 * Ob kliku na mizo se prikaže okno TableActivity
 */
public class TableListFragment extends Fragment implements YesNoDialogListener {

   // holder with table list and adapter
   public TypedHolder2 tableList;


   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setHasOptionsMenu(true);

      // The list is assigned before loadTables and the adapter is built after it, so the adapter's
      // copy in source starts with the loaded rows.
      TypedHolder2 holder = new TypedHolder2(15, false);
      holder.primary = new ArrayList<TableSummary>();
      holder.loadTables();
      holder.secondary = new TableAdapter((ArrayList) holder.primary);
      tableList = holder;
   }


   @SuppressWarnings("unchecked")
   @Override
   public void onResume() {
      super.onResume();

      // The same list object is cleared and refilled, so the adapter's items changes in place
      // while its separate source list is not touched here.
      TypedHolder2 holder = tableList;
      ((ArrayList) holder.primary).clear();
      holder.loadTables();
      TableAdapter adapter = (TableAdapter) holder.secondary;
      DiffHelper.dispatchDiff(adapter, (ArrayList) adapter.source, (ArrayList) adapter.items, new CommandBuilder(25));
      // Old and new rows both read their totals from the database, so the diff sees no change: rebind them.
      adapter.notifyItemRangeChanged(0, adapter.getItemCount());
   }


   @Override
   public void onStart() {
      super.onStart();
      EventBus.getDefault().register(this);
   }


   @Override
   public void onStop() {
      super.onStop();
      EventBus.getDefault().unregister(this);
   }


   @Subscribe(threadMode = ThreadMode.MAIN)
   public void listItemClicked(TableSummary summary) {

      // Za izbrano mizo se odpre TableActivity
      Context context = getContext();
      // Only the table id is passed to the new activity, under the extra key tableId.
      long tableId = summary.table.id;
      int startFlag = TableActivity.FLAG_NONE;

      Intent intent = new Intent(context, TableActivity.class);
      intent.putExtra("tableId", tableId);
      context.startActivity(intent);
   }


   @Override
   public void onDateRangeConfirmed(DialogFragment dialog) {
      /* Dodaj novo mizo. */
      if(!"tag_create_new_table".equals(dialog.getTag())) return;

      // The cast holds because onOptionsItemSelected gives that tag only to a NoteDialogFragment.
      String name = ((NoteDialogFragment) dialog).getNoteText();

      // A null or empty name shows a warning toast and creates no table.
      if(TextUtils.isEmpty(name)) {
         ViewUtil.showShortToast(R.string.toast_new_table_name_warning);
         return;
      }

      TypedHolder2 holder = tableList;

      Table table = new Table();
      table.table_uid = FormatUtils.randomUuid();
      table.table_name = name;
      table.user_id = PrinterSession.getOrLoadUser().id;
      // The table, with a random uid and the current user's id, is saved before its row is added.
      table.saveAndCommit();

      // DB je posodobljena, posodobi view
      TableSummary summary = new TableSummary(table);
      ((ArrayList) holder.primary).add(summary);
      // The new row was appended to the list without a reload, and dispatchDiff then receives
      // source and items as in onResume.
      TableAdapter adapter = (TableAdapter) holder.secondary;
      DiffHelper.dispatchDiff(adapter, (ArrayList) adapter.source, (ArrayList) adapter.items, new CommandBuilder(25));
   }


   /**
    * Cancelling the name dialog does nothing.
    */
   @Override
   public void onCancelled(DialogFragment dialog) {
   }


   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View root = inflater.inflate(R.layout.fragment_table_list, container, false);

      RecyclerView rv = root.findViewById(R.id.list);
      rv.setLayoutManager(new LinearLayoutManager(root.getContext(), RecyclerView.VERTICAL,false));
      rv.addItemDecoration(new ListDividerDecoration(getActivity()));
      // The adapter from onCreate is reused, so a rebuilt view shows the current list without
      // reloading.
      rv.setAdapter((TableAdapter) tableList.secondary);

      return root;
   }


   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      // Item id 1 is what onOptionsItemSelected matches to open the name dialog.
      menu.add(Menu.NONE, 1, 1, R.string.label_new_table).setIcon(R.drawable.ic_action_add_table).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
      super.onCreateOptionsMenu(menu, inflater);
   }


   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      switch(item.getItemId()) {
      case 1:
         NoteDialogFragment editor = NoteDialogFragment.newInstance(getString(R.string.label_new_table), "", false);
         // The tag passed to show is the one onDateRangeConfirmed checks before it reads the name.
         editor.setTargetFragment(this, 101);
         editor.show(getParentFragmentManager(), "tag_create_new_table");
         return true;

      default: return super.onOptionsItemSelected(item);
      }
   }


   @Override
   public void onNegative(DialogFragment dialog) {
   }

}
