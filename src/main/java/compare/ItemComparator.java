package compare;

import eu.ralsaren.pantheonra.entity.Inventory;

import java.util.Objects;

/**
 * Compares the rows of the inventory list: a row is the same inventory when the ids match, and is
 * unchanged when its number and its start and confirm dates are.
 */
public final class ItemComparator implements app.adapters.ItemComparator {
    public final int kind;

    public ItemComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean areItemsTheSame(Object item1, Object item2) {
        return Objects.equals(((Inventory) item1).id, ((Inventory) item2).id);
    }

    @Override
    public boolean areContentsTheSame(Object item1, Object item2) {
        Inventory oldInventory = (Inventory) item1;
        Inventory newInventory = (Inventory) item2;
        return Objects.equals(oldInventory.inventory_ref, newInventory.inventory_ref)
                && Objects.equals(oldInventory.inventory_date_start, newInventory.inventory_date_start)
                && Objects.equals(oldInventory.inventory_date_confirm, newInventory.inventory_date_confirm);
    }
}
