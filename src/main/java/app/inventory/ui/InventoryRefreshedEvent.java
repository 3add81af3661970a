package app.inventory.ui;

/**
 * Posted on the event bus once the stock, surplus and deficit of an inventory's items are
 * recalculated and saved.
 */
public final class InventoryRefreshedEvent {
}
