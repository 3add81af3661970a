package app.menu;

import app.widget.MenuItemData;

/**
 * Pairs a menu item with its owning menu and its position.
 */
public final class MenuState {
    public final MenuItemData item;
    public final ClickHandler menu;
    public final int position;

    public MenuState(MenuItemData item, ClickHandler menu, int position) {
        this.item = item;
        this.menu = menu;
        this.position = position;
    }
}
