/*
 * Groups an item list, a Quadruple and an enabled flag in one holder.
 */
package app.invoice;

import java.util.ArrayList;

import androidx.emoji2.text.Quadruple;

public final class ProductListData {
    public ArrayList items;
    public Quadruple content;
    public boolean enabled;
}
