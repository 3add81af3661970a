package app.invoice;

import java.util.ArrayList;

import androidx.emoji2.text.u_2;

/**
 * Plain holder with public fields. Items and content stay null until they are assigned.
 */
public final class ProductListData {
    public ArrayList items;
    public u_2 content;
    public boolean enabled;
}
