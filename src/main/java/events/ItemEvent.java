package events;

import app.fiscal2.MoneyAmount;
import app.tables2.TableItemRow;

/**
 * A table item row to move into the bill (quantity, at most limit) or to delete.
 */
public final class ItemEvent {
    public final TableItemRow row;
    public final MoneyAmount quantity;
    public final MoneyAmount limit;
    public final boolean delete;

    public ItemEvent(TableItemRow row, MoneyAmount quantity, MoneyAmount limit, boolean delete) {
        this.row = row;
        this.quantity = quantity;
        this.limit = limit;
        this.delete = delete;
    }
}
