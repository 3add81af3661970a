/*
 * Maps one row of tRA_TableItem, which links a table id to a product id with total and partial
 * quantities, to and from cursors, bundles and record containers. Static queries build SQL over
 * that table and pass it, with the ID column, to Entity helpers that return TableItem instances.
 * Loading goes through loadData and writing through saveData, which use the same column keys, so a
 * field added to one must be added to the other. Errors during loading or writing are logged
 * rather than thrown, so fields read before the failure stay set.
 */
package eu.ralsaren.pantheonra.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import app.fiscal2.MoneyAmount;
import app.core.AppException;
import app.enums.DocumentStatus;
import app.util.FormatUtils;
import app.util.RecordAccessor;

import eu.ralsaren.pantheonra.monitor.Log;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONException;

public class TableItem extends Entity
{
   public static final String LOG = "TableItemEntity";
   public static final String ID = "table_item_id";
   public static final String TABLE = "tRA_TableItem";
   
   public static final String UID = "table_item_uid";
   
   public String table_item_uid;
   public Long   table_id;
   public Long   product_id;
   public MoneyAmount total_quantity;
   public MoneyAmount partial_quantity;


   public TableItem()
   {
      super();
   }

   /**
    * Each column is read through the accessor with the current field value passed first. The id
    * column is read only when hasId is set; otherwise the existing id is left untouched.
    */
   private void loadData(RecordAccessor ra, boolean hasId) throws AppException
   {
      if (hasId)
         id = ra.getLong(id, ID, false);
      table_item_uid = ra.getString(table_item_uid, UID, false);
      table_id = ra.getLong(table_id, "table_id", false);
      product_id = ra.getLong(product_id, "product_id", false);
      total_quantity = ra.getDecimal(total_quantity, "total_quantity", false);
      partial_quantity = ra.getDecimal(partial_quantity, "partial_quantity", false);
   }

   /**
    * Writes the same keys that loadData reads, adding the id only when hasId is set, and returns
    * the same accessor it was given.
    */
   private RecordAccessor saveData(RecordAccessor ra, boolean hasId) throws JSONException
   {
      if (hasId)
         ra.put(ID, id);
      ra.put(UID, table_item_uid);
      ra.put("table_id", table_id);
      ra.put("product_id", product_id);
      ra.put("total_quantity", total_quantity);
      ra.put("partial_quantity", partial_quantity);
      return ra;
   }


   @Override
   public int hashCode()
   {
      // Folds the parent hash and each field in with multiplier 31, counting null fields as 0.
      // With every field null and a parent hash of 2, the result is 2 × 31^5 = 57258302; larger
      // values wrap on int overflow.
      int r = 0;
      r = r * 31 + super.hashCode();
      r = r * 31 + (table_item_uid != null ? table_item_uid.hashCode() : 0);
      r = r * 31 + (table_id != null ? table_id.hashCode() : 0);
      r = r * 31 + (product_id != null ? product_id.hashCode() : 0);
      r = r * 31 + (total_quantity != null ? total_quantity.hashCode() : 0);
      r = r * 31 + (partial_quantity != null ? partial_quantity.hashCode() : 0);
      return r;
   }


   @Override
   public boolean equals(Object obj)
   {
      if (this == obj)
         return true;
      // An exact class match is required, so a subclass instance never equals a TableItem, and the
      // parent's equality must also hold before any field is compared.
      if (obj == null || getClass() != obj.getClass())
         return false;
      if (!super.equals(obj))
         return false;
      TableItem other = (TableItem) obj;
      if (table_item_uid == null ? other.table_item_uid != null : !table_item_uid.equals(other.table_item_uid))
         return false;
      if (table_id == null ? other.table_id != null : !table_id.equals(other.table_id))
         return false;
      if (product_id == null ? other.product_id != null : !product_id.equals(other.product_id))
         return false;
      if (total_quantity == null ? other.total_quantity != null : !total_quantity.equals(other.total_quantity))
         return false;
      if (partial_quantity == null ? other.partial_quantity != null : !partial_quantity.equals(other.partial_quantity))
         return false;
      return true;
   }


   
   public static TableItem get(long id)
   {
      return Entity._get(TABLE, ID, TableItem.class, id);
   }
   
   /**
    * An instance method that returns the first row whose uid equals the bound parameter, as chosen
    * by Entity._queryFirst.
    */
   public TableItem get(String uid)
   {
      String sql = "SELECT * FROM " + TABLE + " WHERE " + UID + " = ?";
      return Entity._queryFirst(TABLE, ID, TableItem.class, sql, new String[] { uid });
   }
   
   public static ArrayList<TableItem> queryAll()
   {
      return Entity._queryAll(TABLE, ID, TableItem.class, "SELECT * FROM "+TABLE, null);
   }
   
   public static ArrayList<TableItem> queryBySyncStatus(DocumentStatus syncStatus)
   {
      String sql = "SELECT * FROM "+TABLE+" WHERE sync_status = ?";
      return Entity._queryAll(TABLE, ID, TableItem.class, sql, new String[] {FormatUtils.valueToString(syncStatus)});
   }
   
   public static ArrayList<TableItem> queryByTable(Long tableId)
   {
      // A null table id returns a new empty list without touching the database.
      if(tableId == null)
    	  return new ArrayList<TableItem>();
      String sql = "SELECT * FROM "+TABLE+" WHERE table_id = ?";
      return Entity._queryAll(TABLE, ID, TableItem.class, sql, new String[] {String.valueOf(tableId)});
   }
   
   //get only items with total quantity > 0
   public static ArrayList<TableItem> queryByTableForReport(Long tableId)
   {
      if(tableId == null)
    	  return new ArrayList<TableItem>();
      // The quantity filter is applied in SQL, by comparing the stored total_quantity column with
      // zero.
      String sql = "SELECT * FROM "+TABLE+" WHERE table_id = ? AND total_quantity > 0" ;
      return Entity._queryAll(TABLE, ID, TableItem.class, sql, new String[] {String.valueOf(tableId)});
   }
   
   
   public ArrayList<InvoiceItem> getRelatedInvoiceItems()
   {
	   DecimalFormat formatter  = FormatUtils.moneyFormat;
	   
	   // Selects move items from moves bound as paid ('Y') that tRA_TableInvoice links to this
	   // item's table and that carry this item's product. The second bound argument narrows ti to
	   // this one table item by its id.
	   String sql = "SELECT ii.* FROM tRA_MoveItem ii " +
          		 " INNER JOIN tRA_Move i ON ii.invoice_id = i.invoice_id AND i.is_paid = ? "+
	   	         " INNER JOIN tRA_TableInvoice tir ON ii.invoice_id = tir.invoice_id " +
                 " INNER JOIN tRA_TableItem ti ON tir.table_id = ti.table_id AND ii.product_id = ti.product_id " +
          	     " WHERE ti.table_item_id = ?";
      
	   return Entity._queryAll("tRA_MoveItem", "invoice_item_id", InvoiceItem.class, sql, new String[]{"Y", String.valueOf(this.id)});
   }


   @Override
   public void loadFromCursor(Cursor cursor)
   {
      RecordAccessor ra = new RecordAccessor(cursor);
      try {
         // A cursor row is read together with its id. If the load fails, the error is logged and
         // the fields set before the failure remain.
         loadData(ra, true);
      } catch (AppException e) {
         Log.errorWithException(LOG, e.getMessage(), e);
      }
   }


   @Override
   public void loadFromBundle(Bundle bundle, boolean isFromCloud)
   {
      try {
         // The cloud flag also serves as hasId, so the id is taken only from bundles that come
         // from the cloud.
         loadData(new RecordAccessor(bundle), isFromCloud);
      } catch (AppException e) {
         Log.errorWithException(LOG, e.getMessage(), e);
      }
   }
   
   
   @Override
   public void putToContainer(RecordAccessor ra, boolean isForCloud, boolean removeNulls)
   {
      try {
         // isForCloud decides whether the id is written to the container.
         saveData(ra, isForCloud);
      } catch (JSONException e) {
         Log.errorWithException(LOG, e.getMessage(), e);
      }
   }


   @Override
   public void save()
   {
      ContentValues content = new ContentValues();
      // Column values are gathered by putContentValues and stored through _save, keyed by the ID
      // column.
      putContentValues(content, false);
      _save(TABLE, ID, content);
   }


   @Override
   public void delete()
   {
      _delete(TABLE, ID);
   }
    
}
