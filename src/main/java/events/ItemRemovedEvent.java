package events;

import app.cart.CartItemLine;

/**
 * A bill line that lost one unit (removeAll false) or is dropped whole (removeAll true).
 */
public final class ItemRemovedEvent {
    public final CartItemLine line;
    public final boolean removeAll;

    public ItemRemovedEvent(CartItemLine line, boolean removeAll) {
        this.line = line;
        this.removeAll = removeAll;
    }
}
