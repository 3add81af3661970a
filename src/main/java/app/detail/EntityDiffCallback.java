/*
 * DiffUtil callback that compares two entity lists in one of three modes: 0 for any Entity, 1 for
 * Product, and any other value for InventoryItem. Items match by id when both ids are set.
 * Otherwise they match by reference, or by product_id for inventory items. Contents compare the
 * toString text plus the is_active flag for products and partners. For inventory items they
 * compare the names and four quantities, and the quantities also form the change payload bit mask.
 * In the inventory modes, the list in the newItems field plays the old-list role, matching the
 * two-argument constructor's argument order.
 */
package app.detail;

import androidx.recyclerview.widget.DiffUtil;

import app.document.scan.RecordListAdapter;

import eu.ralsaren.pantheonra.entity.Entity;
import eu.ralsaren.pantheonra.entity.InventoryItem;
import eu.ralsaren.pantheonra.entity.Partner;
import eu.ralsaren.pantheonra.entity.Product;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class EntityDiffCallback extends DiffUtil.Callback {

    public final List oldItems;
    public final ArrayList newItems;
    /**
     * The two-argument constructor sets this to 2. Only 0 and 1 have their own cases; every other
     * value takes the inventory branches.
     */
    public final int mode;

    // compares item identities
    @Override
    public final boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        switch (mode) {
            case 1:
                Product oldItem = (Product) oldItems.get(oldItemPosition);
                Product newItem = (Product) newItems.get(newItemPosition);
                Long oldId = oldItem.id;
                Long newId = newItem.id;
                // Two unsaved products (null id) count as the same only if they are the same
                // instance. A fresh copy of an unsaved item therefore shows as a removal plus an
                // insertion.
                return (oldId != null && newId != null) ? oldId.equals(newId) : oldItem == newItem;
            default:
                // Reads the old position from newItems and the new position from oldItems, in line
                // with getOldListSize and getNewListSize for this mode.
                InventoryItem oldIItem = (InventoryItem) newItems.get(oldItemPosition);
                InventoryItem newIItem = (InventoryItem) oldItems.get(newItemPosition);
                Long oleIId = oldIItem.id;
                Long newIId = newIItem.id;
                return (oleIId != null && newIId != null)
                    ? oleIId.equals(newIId)
                    : Objects.equals(oldIItem.product_id, newIItem.product_id);
            case 0:
                Entity oldEntity = (Entity) oldItems.get(oldItemPosition);
                Entity newEntity = (Entity) newItems.get(newItemPosition);
                Long oldId_ = oldEntity.id;
                Long newId_ = newEntity.id;
                return (oldId_ != null && newId_ != null) ? oldId_.equals(newId_) : oldEntity == newEntity;
        }
    }

    // compares item contents
    @Override
    public final boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        switch (mode) {
            case 1:
                Product oldProduct = (Product) oldItems.get(oldItemPosition);
                Product newProduct = (Product) newItems.get(newItemPosition);
                // The active flag is checked on its own because it can change without changing the
                // toString text.
                if (oldProduct.is_active != newProduct.is_active) {
                    return false;
                }
                final String oldText = oldProduct.toString();
                final String newText = newProduct.toString();
                if (oldText != null) {
                    return oldText.equals(newText);
                } else {
                    return newText == null;
                }
            default:
                InventoryItem oldIItem = (InventoryItem) newItems.get(oldItemPosition);
                InventoryItem newIItem = (InventoryItem) oldItems.get(newItemPosition);
                // RecordListAdapter.decimalEquals compares the four quantity fields. The names use
                // Objects.equals, which treats two nulls as equal.
                return Objects.equals(oldIItem.product_name, newIItem.product_name)
                    && Objects.equals(oldIItem.measure_name, newIItem.measure_name)
                    && RecordListAdapter.decimalEquals(oldIItem.quantity_stock, newIItem.quantity_stock)
                    && RecordListAdapter.decimalEquals(oldIItem.quantity, newIItem.quantity)
                    && RecordListAdapter.decimalEquals(oldIItem.surplus, newIItem.surplus)
                    && RecordListAdapter.decimalEquals(oldIItem.deficit, newIItem.deficit);
            case 0:
                Entity oldEntity = (Entity) oldItems.get(oldItemPosition);
                Entity newEntity = (Entity) newItems.get(newItemPosition);
                // The is_active check applies only when both items are partners; other entities
                // are compared by text alone.
                if ((oldEntity instanceof Partner) && (newEntity instanceof Partner)) {
                    Partner oldPartner = (Partner) oldEntity;
                    Partner newPartner = (Partner) newEntity;
                    if (oldPartner.is_active != newPartner.is_active) {
                        return false;
                    }
                }
                final String oldText_ = oldEntity.toString();
                final String newText_ = newEntity.toString();
                if (oldText_ != null) {
                    return oldText_.equals(newText_);
                } else {
                    return newText_ == null;
                }
        }
    }

    // bit mask of the changed inventory quantities
    @Override
    public Object getChangePayload(int oldItemPosition, int newItemPosition) {
        switch (mode) {
            case 2:
                InventoryItem oldIItem = (InventoryItem) newItems.get(oldItemPosition);
                InventoryItem newIItem = (InventoryItem) oldItems.get(newItemPosition);
                // Bits: 1 for quantity_stock, 2 for quantity, 4 for surplus, 8 for deficit. For
                // example, a changed quantity and deficit give 2 | 8 = 10. Only mode 2 builds a
                // payload; every other mode uses DiffUtil's default.
                int mask = 0 | (RecordListAdapter.decimalEquals(oldIItem.quantity_stock, newIItem.quantity_stock) ? 0 : 1);
                mask |= RecordListAdapter.decimalEquals(oldIItem.quantity, newIItem.quantity) ? 0 : 2;
                mask |= RecordListAdapter.decimalEquals(oldIItem.surplus, newIItem.surplus) ? 0 : 4;
                mask |= RecordListAdapter.decimalEquals(oldIItem.deficit, newIItem.deficit) ? 0 : 8;
                // Returns null rather than 0 when no quantity changed, for example when only a
                // name differs, so the row gets a full rebind.
                return (mask == 0) ? null : mask;
            default:
                return super.getChangePayload(oldItemPosition, newItemPosition);
        }
    }

    @Override
    public final int getNewListSize() {
        return switch (mode) {
            case 0 -> newItems.size();
            case 1 -> newItems.size();
            // In the inventory modes the old-list role is held by newItems, so the two sizes swap
            // as well.
            default -> oldItems.size();
        };
    }

    @Override
    public final int getOldListSize() {
        // Counterpart of getNewListSize: oldItems' size in modes 0 and 1, otherwise newItems'.
        return switch (mode) {
            case 0 -> oldItems.size();
            case 1 -> oldItems.size();
            default -> newItems.size();
        };
    }

    /**
     * The first argument is stored as newItems but serves as the old list in this mode; the second
     * serves as the new list.
     */
    public EntityDiffCallback(ArrayList newItems, ArrayList oldItems) {
        this.mode = 2;
        this.newItems = newItems;
        this.oldItems = oldItems;
    }

    public EntityDiffCallback(ArrayList oldItems, ArrayList newItems, int mode) {
        this.mode = mode;
        this.oldItems = oldItems;
        this.newItems = newItems;
    }
}
