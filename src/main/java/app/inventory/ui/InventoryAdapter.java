/*
 * Drives a list of rows in one of three modes fixed by the constructor, and the mode decides how
 * the loosely typed fields are read. In mode 0, differ holds the inventory list passed in, and
 * counting and binding read from it. In mode 1, items are labelled through an ItemAccessor, and
 * differ is a SelectionState that marks the activated row. In mode 2, items are product categories
 * selected through a SelectionState and refreshed by setItems. Each mode creates its own holder
 * type in onCreateViewHolder and casts to it in onBindViewHolder.
 */
package app.inventory.ui;

import app.bill.ItemHelper;
import app.document.scan.ActionClickListener2;
import app.document.scan.DispatchingListener;
import app.holder.BaseAdapter2;
import app.holder.BaseViewHolder;
import app.invoice.IntSelectListener;
import app.navigation.ItemAccessor;
import app.navigation.TextViewHolder;
import app.protocol.DiffHelper;
import app.util.FormatUtils;
import app.util.ViewUtil;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.room.SelectionState;

import eu.ralsaren.pantheonra.entity.Inventory;
import eu.ralsaren.pantheonra.entity.ProductCategory;
import eu.ralsaren.pantheonra.view.warehouse.inventory.InventoryActivity;

import java.util.ArrayList;
import java.util.List;

import si.a1.blagajna.R;

public final class InventoryAdapter extends BaseAdapter2 {

  public final ArrayList items;
  public final Object differ;
  public Object listener;
  public final Object source;
  // 0: inventories, 1: items labelled by an ItemAccessor, 2: product categories
  public final int mode;
  public final LayoutInflater inflater;

  public InventoryAdapter(InventoryActivity activity, ArrayList list) {
    this.mode = 0;
    this.items = new ArrayList();
    this.source = activity;
    this.inflater = LayoutInflater.from(activity);
    // differ keeps the caller's list itself, while items gets a copy of its contents as they are
    // now.
    this.differ = list;
    this.items.addAll(list);
  }

  public InventoryAdapter(LayoutInflater inflater, ArrayList items, ItemAccessor accessor) {
    this.mode = 1;
    // items is the caller's list, not a copy, so changes to it show up in the next count.
    this.differ = new SelectionState(new DispatchingListener(accessor, 16));
    this.inflater = inflater;
    this.items = items;
    this.source = accessor;
  }

  public InventoryAdapter(Context context) {
    this.mode = 2;
    this.items = new ArrayList();
    this.source = new ArrayList<>();
    this.differ = new SelectionState(new org.apache.xml.security.stax.ext.ErrorsAndCallbacks(14));
    this.inflater = LayoutInflater.from(context);
  }


  public ProductCategory getProductCategory(int position) {
    return position >= 0 && position < items.size() ? (ProductCategory) items.get(position) : null;
  }

  @Override
  public int getItemCount() {
    return switch (mode) {
      // Mode 0 counts the list held in differ, not the copy in items.
      case 0 -> ((List) differ).size();
      case 1 -> items.size();
      default -> items.size();
    };
  }

  @Override
  public void onBindViewHolder(BaseViewHolder holder, int program) {
    switch (mode) {
      case 1: {
        TextViewHolder textViewHolder = (TextViewHolder) holder;
        Object item = items.get(program);
        String label = ((ItemAccessor) source).getLabel(item);
        // The accessor's sort key is used as the drawable resource shown at the start of the text.
        int iconRes = ((ItemAccessor) source).getSortKey(item);
        // A row is activated only when its position equals the SelectionState's current position.
        boolean selected = ((SelectionState) differ).position == program;
        TextView textView = textViewHolder.textView;
        textView.setText(label);
        textView.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
        View view = textViewHolder.itemView;
        view.setActivated(selected);
        view.setOnClickListener(new ActionClickListener2(this, textViewHolder, 12));
        break;
      }
      case 2: {
        app.invoice.TextViewHolder categoryHolder = (app.invoice.TextViewHolder) holder;
        View view = categoryHolder.itemView;
        ProductCategory category = getProductCategory(program);
        if (category != null) {
          boolean selected = ((SelectionState) differ).position == program ? true : false;
          view.setActivated(selected);
          view.setSelected(selected);
          categoryHolder.text.setText(category.name);
          // Category rows get a click listener only when listener has been set.
          if ((IntSelectListener) listener != null) {
            view.setOnClickListener(new ActionClickListener2(this, categoryHolder, 16));
          }
        }
        break;
      }
      default: {
        InventoryViewHolder inventoryViewHolder = (InventoryViewHolder) holder;
        Inventory inventory = (Inventory) ((List) differ).get(program);
        View itemView = inventoryViewHolder.itemView;
        TextView numberView = inventoryViewHolder.numberView;
        TextView startDateView = inventoryViewHolder.startDateView;
        TextView finishDateView = inventoryViewHolder.finishDateView;
        // A null inventory clears all three texts. The status view keeps its layout space when
        // hidden.
        if (inventory == null) {
          numberView.setText("");
          startDateView.setText("");
          finishDateView.setText("");
          ViewUtil.setViewVisibility(itemView, R.id.status, View.INVISIBLE);
        } else {
          String ref = inventory.inventory_ref;
          // An inventory without a reference is shown with the open label, read from the activity
          // that is held as source in mode 0.
          if (ref == null) {
            ref = ((InventoryActivity) inventoryViewHolder.adapter.source).getString(
              R.string.label_inventory_open);
          }
          numberView.setText(ref);
          startDateView.setText(FormatUtils.formatDisplayDateTime(inventory.inventory_date_start));
          finishDateView.setText(FormatUtils.formatDisplayDateTime(inventory.inventory_date_confirm));
          // The status view is shown only once inventory_date_confirm is set.
          ViewUtil.setViewVisibility(itemView, R.id.status, inventory.inventory_date_confirm != null ? View.VISIBLE : View.INVISIBLE);
        }
        // The click listener is attached even when the inventory is null.
        itemView.setOnClickListener(new ActionClickListener2(this, inventory, 6));
      }
    }

  }

  @Override
  public BaseViewHolder onCreateViewHolder(ViewGroup viewGroup) {
    return switch (mode) {
      case 1 -> new TextViewHolder(
        inflater.inflate(R.layout.s1_left_list_item, viewGroup, false));
      case 2 ->
        new app.invoice.TextViewHolder(inflater.inflate(R.layout.s2_right_list_item, viewGroup, false));
      default -> new InventoryViewHolder(this, inflater.inflate(R.layout.list_item_inventory,
              viewGroup, false));
    };
  }

  public Object getItem(int position) {
    return position >= 0 && position < items.size() ? items.get(position) : null;
  }

  /**
   * Searches the items in order by id. A category with a null id returns -1 without scanning, and
   * items whose id is null never match.
   */
  public int indexOf(ProductCategory categoryVo) {
    Long id = categoryVo.id;
    if (id == null) {
      return -1;
    } else {
      for (int i = 0; i < items.size(); ++i) {
        if (id.equals(((ProductCategory) items.get(i)).id)) {
          return i;
        }
      }
      return -1;
    }
  }

  public void setItems(List items) {
    // items is cleared and refilled in place so the same list object stays shared; a null argument
    // leaves it empty.
    this.items.clear();
    if (items != null) {
      this.items.addAll(items);
    }

    // The diff runs after items is refilled and compares it against the list held as source. Only
    // after that is the selection state given the new items.
    DiffHelper.applyDiff(this, (ArrayList) source, this.items,
      new ItemHelper(14));
    ((SelectionState) differ).onItemsChanged(this, this.items);
  }

  /**
   * differ is cast to SelectionState, so this only works in modes 1 and 2.
   */
  public void selectItem(int position) {
    ((SelectionState) differ).selectAt(position, this, items);
  }
}
