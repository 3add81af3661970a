package app.fiscal4;

import android.graphics.Bitmap;

import app.bill.ItemHelper;

import eu.ralsaren.pantheonra.entity.Product;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

/**
 * Cart and journal operations of a cash register; only save, addProduct and getItem declare
 * ObvimexException, so callers of the other methods need not handle it.
 */
public interface CashRegisterContract {
    boolean isOpenJournal();

    void setSetting(String key, String value);

    void clearCart();

    void resetCart();

    String getDisplayName();

    boolean isValid();

    void close2();

    ArrayList getItems();

    void save() throws ObvimexException;

    void addProduct(Product product) throws ObvimexException;

    void setThumbnail(Bitmap thumbnail);

    void setPeriod(Date from, Date to);

    boolean connect();

    void refresh();

    void finish();

    void addPayments(BigDecimal... amount);

    void clear();

    ItemHelper getItem(int index) throws ObvimexException;
}
