/*
 * Immutable holder that pairs a popup window with the menu it shows and an int position.
 */
package app.menu;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.MenuPopupWindow;

public final class MenuState {
    public final MenuPopupWindow item;
    public final MenuBuilder menu;
    public final int position;

    public MenuState(MenuPopupWindow item, MenuBuilder menu, int position) {
        this.item = item;
        this.menu = menu;
        this.position = position;
    }
}
