/*
 * Maps products in the tRA_SetItem table to and from database cursors, Bundles and JSON, and
 * provides the product list queries for sale, purchase, inventory, cash receipts and text or
 * barcode search. Every load path goes through loadData and every write through saveData, so a new
 * column has to be added to both, and to equals and hashCode. The list queries build SQL with
 * positional ? placeholders and pass an argument array in the same order to _queryAll. Composite
 * products keep their parts in PARTS_TABLE behind a lazily filled cache, and a picture is cached
 * and reloaded when picture_id changes. A JSON import hands its parts to saveJson through
 * jsonProductParts, so loadFromJson must run before saveJson.
 */
package eu.ralsaren.pantheonra.entity;

import util.SoapPropertyHelper;

import app.holder.ErrorReporter;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.bumptech.glide.QueryHelpers;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.monitor.Log;

import app.core.AppException;

import app.fiscal2.MoneyAmount;

import app.util.RecordAccessor;
import app.util.FormatUtils;

import app.syratra.BillingUtils;
import app.syratra.CursorUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.solver.StringUtil;

import si.a1.blagajna.R;

import app.enums.DocumentStatus;

public class Product extends SyncableEntity implements IJsonifiable {

    /**
     * Value matched against acSetOfItem in tRA_SetItemType: items whose type carries it are the
     * only rows returned by the cash-receipt queries and are excluded from the sale and purchase
     * lists through notPrejemekTypeClause.
     */
    public static final String PREJEMEK_TYPE ="900";
    public static final String TABLE = "tRA_SetItem";
    public static final String ID = "product_id";
    public static final String UID = "product_uid";
    /**
     * Holds the product parts, one row per child product, linked by product_id; it is also passed
     * as the table argument when part uids are resolved in loadFromJson.
     */
    public static final String PARTS_TABLE = "tRA_SetProdSt";
    public static final String LOG = "Product";

    /**
     * Columns that QueryHelpers.searchClause matches the search text against, in every text search
     * built here.
     */
    private static final String[] TEXT_SEARCH_FIELDS = {"name", "upc_code", "code"};

    /**
     * Pairs a SQL string with its positional arguments so the build methods can return both and be
     * run or checked apart from _queryAll; args must follow the order of the ? marks in sql.
     */
    public static final class BoundSql {
        final String sql;
        final String[] args;

        public BoundSql(String sql, String[] args) {
            this.sql = sql;
            this.args = args;
        }
    }

    public String code;
    public String name;
    public MoneyAmount price;
    public MoneyAmount price_fee;
    public MoneyAmount price_with_tax;
    public MoneyAmount price_commission;
    public String product_uid;
    public Long product_category_id;
    public Long measure_id;
    public Long tax_group_id;
    public MoneyAmount min_stock;
    public Long picture_id;
    public boolean is_track_warehouse;
    public boolean is_whole;
    public boolean is_composite;
    public boolean is_for_sale;
    public String upc_code;
    public boolean is_active;
    /**
     * Starts at one for a new product; loadData may overwrite it from the source record.
     */
    public MoneyAmount default_quantity = new MoneyAmount(1);
    public boolean is_scale;
    public Long setItemType_id;
    public MoneyAmount anPrice;
    /**
     * New products start visible; the visibility filters below also treat a NULL is_visible column
     * as visible through coalesce.
     */
    public boolean is_visible = true;
    public Long sort;
    public String note;

    /**
     * Cached result of getPicture, dropped there when its id no longer matches picture_id.
     */
    private Picture picture = null;
    /**
     * Stays null until getProductParts first runs; setAndSaveProductParts then changes this same
     * list in place, so callers that kept the returned reference see the update.
     */
    private ArrayList<ProductPart> partList = null;
    /**
     * Filled only by loadFromJson and consumed by saveJson; null when the JSON had no
     * product_parts, which makes saveJson delete all stored parts.
     */
    private ArrayList<ProductPart> jsonProductParts;

    /**
     * Appends the visibility test and, when the search yields one, the text match; the like clause
     * is returned so the caller can bind its arguments after the two visibility values, in the
     * same order as the placeholders.
     */
    private static String appendVisibleTextSearchClause(String search, StringBuilder sql) {
        sql.append(" AND coalesce(is_visible, ?) = ?");
        String likeClause = QueryHelpers.searchClause(search, TEXT_SEARCH_FIELDS);
        if (!likeClause.isEmpty()) {
            sql.append(" AND ");
            sql.append(likeClause);
        }
        return likeClause;
    }

    /**
     * Argument order must mirror the SQL: prefix args for placeholders already in the builder,
     * then two values for the coalesce test, then the search values. For example, with one prefix
     * value and a clause matching three columns, the array has one, two, then the search values.
     */
    private static String[] bindVisibleTextSearchArgs(String search, String[] prefixArgs, String likeClause) {
        String[] args = FormatUtils.concatArrays(prefixArgs, FormatUtils.yesArray(2));
        if (likeClause != null && !likeClause.isEmpty()) {
            args = (String[]) FormatUtils.concatArrays(args, QueryHelpers.searchArguments(search, likeClause));
        }
        return args;
    }

    /**
     * Shared tail of the search builders: the caller's WHERE prefix must already be in sql and its
     * argument values in prefixArgs, and the result always ends in the active-first ordering.
     */
    private static BoundSql finishVisibleTextSearch(String search, StringBuilder sql, String[] prefixArgs) {
        String likeClause = appendVisibleTextSearchClause(search, sql);
        String[] args = bindVisibleTextSearchArgs(search, prefixArgs, likeClause);
        sql.append(orderQueryPart(true));
        return new BoundSql(sql.toString(), args);
    }

    /**
     * Single mapping of record keys to fields. loadFromCursor passes true for both flags, while
     * loadFromJson passes false for both, so a JSON import keeps this object's own id and sync
     * status.
     */
    private void loadData(RecordAccessor data, boolean withId, boolean loadSyncStatus) throws AppException {
        if (withId) {
            id = data.getLong(id, ID, false);
        }
        product_uid = data.getString(product_uid, UID, false);
        product_category_id = data.getLong(product_category_id, "product_category_id", true);
        measure_id = data.getLong(measure_id, "measure_id", false);
        tax_group_id = data.getLong(tax_group_id, "tax_group_id", false);
        code = data.getString(code, "code", true);
        name = data.getString(name, "name", false);
        price = data.getDecimal(price, "price", false);
        price_fee = data.getDecimal(price_fee, "price_fee", false);
        price_with_tax = data.getDecimal(price_with_tax, "price_with_tax", false);
        price_commission = data.getDecimal(price_commission, "price_commission", true);
        min_stock = data.getDecimal(min_stock, "min_stock", true);
        is_track_warehouse = SoapPropertyHelper.readBoolean(is_track_warehouse, data, "is_track_warehouse");
        is_whole = SoapPropertyHelper.readBoolean(is_whole, data, "is_whole");
        is_composite = SoapPropertyHelper.readBoolean(is_composite, data, "is_composite");
        is_for_sale = SoapPropertyHelper.readBoolean(is_for_sale, data, "is_for_sale");
        picture_id = data.getLong(picture_id, "picture_id", true);
        upc_code = data.getString(upc_code, "upc_code", true);
        is_active = SoapPropertyHelper.readBoolean(is_active, data, "is_active");
        default_quantity = data.getDecimal(default_quantity, "default_quantity", true);
        is_scale = SoapPropertyHelper.readBoolean(is_scale, data, "is_scale");
        setItemType_id = data.getLong(setItemType_id, "setItemType_id", true);
        anPrice = data.getDecimal(anPrice, "anPrice", true);
        is_visible = SoapPropertyHelper.readBoolean(is_visible, data, "is_visible");
        sort = data.getLong(sort, "sort", true);
        note = data.getString(note, "note", true);
        // Read only when asked, because JSON sources do not carry a local sync status.
        if (loadSyncStatus) {
            sync_status = DocumentStatus.fromCode(data.getString(null, "sync_status", false));
        }
    }

    /**
     * Inverse of loadData; full adds the local id and saveSyncStatus the sync status. putToJson
     * passes false for both, so JSON output carries only the uid and data columns, and the
     * container is returned so putToJson can take its json object.
     */
    private RecordAccessor saveData(RecordAccessor container, boolean full, boolean saveSyncStatus) throws JSONException {
        if (full) {
            container.put(ID, id);
        }
        container.put(UID, product_uid);
        container.put("product_category_id", product_category_id);
        container.put("measure_id", measure_id);
        container.put("tax_group_id", tax_group_id);
        container.put("code", code);
        container.put("name", name);
        container.put("price", price);
        container.put("price_fee", price_fee);
        container.put("price_with_tax", price_with_tax);
        container.put("price_commission", price_commission);
        container.put("min_stock", min_stock);
        container.put("is_track_warehouse", FormatUtils.booleanToYn(is_track_warehouse));
        container.put("is_whole", FormatUtils.booleanToYn(is_whole));
        container.put("is_composite", FormatUtils.booleanToYn(is_composite));
        container.put("is_for_sale", FormatUtils.booleanToYn(is_for_sale));
        container.put("picture_id", picture_id);
        container.put("upc_code", upc_code);
        if (saveSyncStatus) {
            container.put("sync_status", FormatUtils.valueToString(sync_status));
        }
        container.put("is_active", FormatUtils.booleanToYn(is_active));
        container.put("default_quantity", default_quantity);
        container.put("is_scale", FormatUtils.booleanToYn(is_scale));
        container.put("setItemType_id", setItemType_id);
        container.put("anPrice", anPrice);
        container.put("is_visible", is_visible);
        container.put("sort", sort);
        container.put("note", note);
        if (saveSyncStatus) {
            container.put("sync_status", sync_status);
        }
        return container;
    }

    /**
     * Rows with a sort value come first because sort IS NULL is false for them, then by sort and
     * by name; with sort values 2, null and 1 the order is 1, 2, then the null row. The flag adds
     * is_active DESC as the leading key.
     */
    private static String orderQueryPart(boolean visibleOnly) {
        StringBuilder sb = new StringBuilder(" ORDER BY ");
        if (visibleOnly) {
            sb.append(" is_active DESC, ");
        }
        sb.append(" sort IS NULL,  sort,  name ");
        return sb.toString();
    }

    /**
     * True as soon as one tax of the product's tax group has a factor above zero; a null product,
     * a product without a tax group, a null tax list or a group whose factors are all zero or null
     * gives false. For example, factors 0 and 0.22 give true.
     */
    public static boolean hasVatRate(Product product) {
        if (product == null || product.tax_group_id == null) {
            return false;
        }
        ArrayList<Tax> taxes = Tax.queryByTaxGroupId(product.tax_group_id);
        if (taxes == null) {
            return false;
        }
        for (Tax tax : taxes) {
            if (tax.factor != null && tax.factor.isGreaterThan(MoneyAmount.ZERO)) {
                return true;
            }
        }
        return false;
    }

    /**
     * With showAll the query has no WHERE and no arguments; otherwise the two placeholders filter
     * on visibility. Unlike most lists here it orders by is_active and name, not by sort.
     */
    public static ArrayList<Product> query(boolean showAll) {
        String selectQuery = showAll
                ? "SELECT * FROM " + TABLE
                : "SELECT * FROM " + TABLE + " WHERE coalesce(is_visible, ?) = ? ";
        selectQuery += " ORDER BY is_active desc, name";
        String[] args = showAll ? null : FormatUtils.yesArray(2);
        return _queryAll(TABLE, ID, Product.class, selectQuery, args);
    }

    public static ArrayList<Product> query() {
        return query(false);
    }

    /**
     * Active products whose stock is tracked in the warehouse, with no visibility filter or
     * ordering.
     */
    public static ArrayList<Product> queryProductsForInventory() {
        String selectQuery =
                "SELECT * FROM " + TABLE +
                        " WHERE is_active=?" +
                        " AND is_track_warehouse = ? ";

        String[] args = { "Y", "Y" };
        return _queryAll(TABLE, ID, Product.class, selectQuery, args);
    }

    /**
     * Active, visible, non-composite products not of PREJEMEK_TYPE, ordered by sort and name.
     */
    public static ArrayList<Product> queryProductsForPurchase() {
        String selectQuery =
                "SELECT * FROM " + TABLE +
                        " WHERE is_active=?"+
                        " AND is_composite <> ?"+
                        " AND coalesce(is_visible, ?) = ? "+
                        " AND "+ notPrejemekTypeClause() +
                        orderQueryPart(false);
        // yesArray(4) fills is_active, is_composite and the two coalesce placeholders, so the
        // comparison with is_composite keeps only non-composite rows; the PREJEMEK_TYPE value
        // binds the last placeholder in the subquery.
        String[] args = FormatUtils.concatArrays(
                FormatUtils.yesArray(4),
                bindNotPrejemekTypeTail()
        );

        return _queryAll(TABLE, ID, Product.class, selectQuery, args);
    }

    /**
     * Same filter as queryProductsForPurchase limited to one category; the category id sits
     * between the four leading values and the PREJEMEK_TYPE value, matching the placeholder order.
     */
    public static ArrayList<Product> queryProductsForPurchaseFromCategory(long category) {
        String selectQuery =
                "SELECT * FROM " + TABLE +
                        " WHERE coalesce(is_visible, ?) = ?"+
                        " AND is_active=?"+
                        " AND is_composite <> ?"+
                        " AND product_category_id = ? "+
                        " AND "+notPrejemekTypeClause() +
                        orderQueryPart(false) ;
        String[] args = FormatUtils.concatArrays(
                FormatUtils.yesArray(4),
                new String[][]{
                        {String.valueOf(category)},
                        bindNotPrejemekTypeTail()
                }
        );

        return _queryAll(TABLE, ID, Product.class, selectQuery, args);
    }

    /**
     * A blank search falls back to the plain purchase list, so the text clause is only built when
     * there is something to match.
     */
    public static ArrayList<Product> queryProductsForPurchaseSearch(String search) {
        if (FormatUtils.isBlank(search)) {
            return queryProductsForPurchase();
        }
        BoundSql bound = buildProductsForPurchaseSearch(search);
        return _queryAll(TABLE, ID, Product.class, bound.sql, bound.args);
    }

    /**
     * The active and composite tests are written inline here, so the only prefix argument is the
     * PREJEMEK_TYPE value for the subquery; finishVisibleTextSearch appends visibility, text match
     * and the active-first order.
     */
    public static BoundSql buildProductsForPurchaseSearch(String search) {
        StringBuilder selectQuery = new StringBuilder()
                .append("SELECT * FROM ").append(TABLE)
                .append(" WHERE is_active='").append("Y").append("'")
                .append(" AND is_composite <> 'Y'")
                .append(" AND").append(notPrejemekTypeClause());
        return finishVisibleTextSearch(search, selectQuery, bindNotPrejemekTypeTail());
    }

    /**
     * Active, visible products marked for sale, excluding PREJEMEK_TYPE items; the four leading
     * values bind is_active, is_for_sale and the coalesce pair.
     */
    public static ArrayList<Product> queryProductsForSale() {
        String selectQuery =
                "SELECT * FROM " + TABLE +
                        " WHERE is_active=?" +
                        " AND is_for_sale=?" +
                        " AND coalesce(is_visible, ?) = ? "+
                        " AND "+ notPrejemekTypeClause() +
                        orderQueryPart(false);

        String[] args = FormatUtils.concatArrays(
                FormatUtils.yesArray(4),
                bindNotPrejemekTypeTail()
        );
        return _queryAll(TABLE, ID, Product.class, selectQuery, args);
    }

    /**
     * Products sold on invoices within the last six months, most sold first; the inner join drops
     * products with no such sale, so a product that was never invoiced does not appear.
     */
    public static ArrayList<Product> queryProductsForSaleFrequent() {
        String query;
        query = "SELECT     p.* FROM tRA_SetItem p INNER JOIN (            SELECT  ip.product_id                    ,count(*) n            FROM tRA_MoveItem ip            INNER JOIN tRA_Move i ON ip.invoice_id = i.invoice_id            WHERE i.invoice_uts > ?            GROUP BY ip.product_id            ) freq ON p.product_id = freq.product_id WHERE coalesce(p.is_visible, ?) = ?  AND is_active='"
                + "Y" + "'" +
                " AND " + notPrejemekTypeClause() +
                "ORDER BY freq.n DESC ";

        String[] queryParam;
        // The cutoff is six calendar months before now, formatted as SQL date-time text to compare
        // with invoice_uts.
        Calendar c_date = Calendar.getInstance();
        c_date.setTime(new Date());
        c_date.add(Calendar.MONTH, -6);
        queryParam = new String[] {FormatUtils.formatSqlDateTime(c_date.getTime())};

        // Arguments follow the placeholders: cutoff date, the two visibility values, then the
        // PREJEMEK_TYPE value.
        String[] tail = FormatUtils.concatArrays(
                FormatUtils.yesArray(2),
                bindNotPrejemekTypeTail()
        );
        queryParam = FormatUtils.concatArrays(queryParam, tail);

        return _queryAll(TABLE, ID, Product.class, query, queryParam);
    }

    /**
     * Sale filter limited to one category, with the category id bound after the four leading
     * values.
     */
    public static ArrayList<Product> queryProductsForSaleFromCategory(long category) {
        String selectQuery =
                "SELECT * FROM " + TABLE +
                        " WHERE coalesce(is_visible, ?) = ?"+
                        " AND is_active=?" +
                        " AND is_for_sale=?" +
                        " AND product_category_id = ? "+
                        " AND "+ notPrejemekTypeClause() +
                        orderQueryPart(false);
        String[] args = FormatUtils.concatArrays(
                FormatUtils.yesArray(4),
                new String[][]{
                        {String.valueOf(category)},
                        bindNotPrejemekTypeTail()
                }
        );

        return _queryAll(TABLE, ID, Product.class, selectQuery, args);
    }

    /**
     * A blank search returns the full sale list instead of running an empty text match.
     */
    public static ArrayList<Product> queryProductsForSaleSearch(String search) {
        if (FormatUtils.isBlank(search)) {
            return queryProductsForSale();
        }
        BoundSql bound = buildProductsForSaleSearch(search);
        return _queryAll(TABLE, ID, Product.class, bound.sql, bound.args);
    }

    /**
     * Sale counterpart of buildProductsForPurchaseSearch, with is_active and is_for_sale written
     * inline.
     */
    public static BoundSql buildProductsForSaleSearch(String search) {
        StringBuilder selectQuery = new StringBuilder()
                .append("SELECT * FROM ").append(TABLE)
                .append(" WHERE is_active='").append("Y").append("'")
                .append(" AND is_for_sale='").append("Y").append("'")
                .append(" AND").append(notPrejemekTypeClause());
        return finishVisibleTextSearch(search, selectQuery, bindNotPrejemekTypeTail());
    }

    /**
     * Matches the search text anywhere inside upc_code after trimming, and LIMIT 1 keeps at most
     * one row, the first in active-first, sort, name order.
     */
    public static ArrayList<Product> queryProductsForSaleSearchEAN(String search) {
        if (FormatUtils.isBlank(search)) {
            return queryProductsForSale();
        }
        String prefix = "SELECT * FROM " + TABLE
                + " WHERE is_active='" + "Y" + "'"
                + " AND is_for_sale='" + "Y" + "'"
                + " AND " + notPrejemekTypeClause()
                + " AND coalesce(is_visible, ?) = ? AND upc_code LIKE ?";
        // Placeholder order here is the PREJEMEK_TYPE subquery first, then the coalesce pair, then
        // the LIKE pattern, which is why the tail comes before the visibility values.
        String[] args = FormatUtils.concatArrays(
                bindNotPrejemekTypeTail(),
                FormatUtils.yesArray(2),
                new String[]{ "%" + search.trim() + "%"});

        StringBuilder selectQuery = StringUtil.newBuilder(prefix);
        selectQuery.append(orderQueryPart(true));
        selectQuery.append("LIMIT 1");

        return _queryAll(TABLE, ID, Product.class, selectQuery.toString(), args);
    }

    /**
     * Returns only items of PREJEMEK_TYPE, with no active, visibility or order filter.
     */
    public static ArrayList<Product> queryProductsForCashReceipt() {
        String selectQuery =
                "SELECT * FROM " + TABLE +
                        " WHERE setItemType_id IN " +
                        "(SELECT setItemType_id FROM tRA_SetItemType WHERE acSetOfItem = ? )";
        String[] args = { PREJEMEK_TYPE } ;

        return _queryAll(TABLE, ID, Product.class, selectQuery, args);
    }

    /**
     * A blank search returns every PREJEMEK_TYPE item; a real search also hides invisible rows and
     * sorts active ones first.
     */
    public static ArrayList<Product> queryProductsForCashReceipt(String search) {
        if (FormatUtils.isBlank(search)) {
            return queryProductsForCashReceipt();
        }
        BoundSql bound = buildProductsForCashReceiptSearch(search);
        return _queryAll(TABLE, ID, Product.class, bound.sql, bound.args);
    }

    /**
     * The PREJEMEK_TYPE value is the prefix argument because its placeholder precedes the
     * visibility and text placeholders.
     */
    public static BoundSql buildProductsForCashReceiptSearch(String search) {
        StringBuilder selectQuery = new StringBuilder()
                .append("SELECT * FROM ").append(TABLE)
                .append(" WHERE setItemType_id IN ")
                .append("(SELECT setItemType_id FROM tRA_SetItemType WHERE acSetOfItem = ? )");
        String[] prefixArgs = { PREJEMEK_TYPE };
        return finishVisibleTextSearch(search, selectQuery, prefixArgs);
    }

    /**
     * Like query() but filtered by text over name, UPC code and code, ordered active-first and
     * then by sort and name.
     */
    public static ArrayList<Product> querySearch(String search) {
        if (FormatUtils.isBlank(search)) {
            return query();
        }
        StringBuilder selectQuery = new StringBuilder();
        selectQuery.append("SELECT * FROM ").append(TABLE);
        selectQuery.append(" WHERE coalesce(is_visible, ?) = ?");

        String likeClause = QueryHelpers.searchClause(search, TEXT_SEARCH_FIELDS);
        if (!likeClause.isEmpty()) {
            selectQuery.append(" AND ").append(likeClause);
        }

        // The two visibility values come before the search arguments, matching the order in which
        // the clauses were appended.
        String[] args = FormatUtils.concatArrays(
                FormatUtils.yesArray(2),
                QueryHelpers.searchArguments(search, likeClause)
        );

        selectQuery.append(orderQueryPart(true));

        return _queryAll(TABLE, ID, Product.class, selectQuery.toString(), args);
    }

    /**
     * Pages through every product, hidden ones included; limit and offset are concatenated into
     * the SQL as numbers, not bound.
     */
    public static ArrayList<Product> queryLimit(long limit, long offset) {
        String orderQuery = orderQueryPart(true);
        String selectQuery = "SELECT * FROM "+TABLE+" " + orderQuery
                +" LIMIT "+limit+" OFFSET "+offset;
        return _queryAll(TABLE, ID, Product.class, selectQuery, null);
    }

    /**
     * Paging over visible products only, in the same order as queryLimit.
     */
    public static ArrayList<Product> queryVisibleLimit(long limit, long offset) {
        String orderQuery = orderQueryPart(true);
        String selectQuery = "SELECT * FROM "+TABLE+" WHERE coalesce(is_visible, ?) = ? " + orderQuery
                +" LIMIT "+limit+" OFFSET "+offset;
        String[] args =FormatUtils.yesArray(2);
        return _queryAll(TABLE, ID, Product.class, selectQuery, args);
    }

    /**
     * Blank searches delegate to queryVisibleLimit before any clamping; otherwise the page is
     * clamped, so limit 0 and offset -5 give LIMIT 1 OFFSET 0.
     */
    public static ArrayList<Product> querySearchLimit(String search, long limit, long offset) {
        if (FormatUtils.isBlank(search)) {
            return queryVisibleLimit(limit, offset);
        }
        if (limit < 1) {
            limit = 1;
        }
        if (offset < 0) {
            offset = 0;
        }

        StringBuilder selectQuery = new StringBuilder();
        selectQuery.append("SELECT * FROM ").append(TABLE);
        selectQuery.append(" WHERE coalesce(is_visible, ?) = ?");

        String likeClause = QueryHelpers.searchClause(search, TEXT_SEARCH_FIELDS);
        if (!likeClause.isEmpty()) {
            selectQuery.append(" AND ").append(likeClause);
        }

        String[] args = FormatUtils.concatArrays(
                FormatUtils.yesArray(2),
                QueryHelpers.searchArguments(search, likeClause)
        );

        selectQuery.append(orderQueryPart(true));
        selectQuery.append(" LIMIT ").append(limit);
        selectQuery.append(" OFFSET ").append(offset);

        return _queryAll(TABLE, ID, Product.class, selectQuery.toString(), args);
    }

    // excludes items whose item type is marked with PREJEMEK_TYPE
    private static String notPrejemekTypeClause(){
        return " setItemType_id NOT IN " +
                "(SELECT setItemType_id FROM tRA_SetItemType WHERE acSetOfItem = ? )";
    }

    /**
     * One value for the single placeholder in notPrejemekTypeClause; each caller places it where
     * that clause sits in its SQL.
     */
    private static String[] bindNotPrejemekTypeTail() {
        return new String[]{PREJEMEK_TYPE};
    }

    /**
     * Selects by the stored status text, written with FormatUtils.valueToString as in saveData.
     */
    public static ArrayList<Product> queryBySyncStatus(DocumentStatus sync_status) {
        String selectQuery = "SELECT * FROM "+TABLE+" WHERE sync_status = ?";
        String[] args ={FormatUtils.valueToString(sync_status)};
        return _queryAll(TABLE, ID, Product.class, selectQuery, args);
    }

    /**
     * Delegates code generation to QueryHelpers.nextCode for this table with the template and the
     * letter P.
     */
    public static String getNextCode(Character template) {
        return QueryHelpers.nextCode(TABLE, template, 'P');
    }

    /**
     * The code is bound first, then three values for is_active and the coalesce pair; _queryFirst
     * returns the first matching row.
     */
    public static Product getActiveProductByCode(String code) {
        String query = "SELECT * FROM " + TABLE
                +" WHERE code = ?"
                +" AND is_active = ?"
                +" AND coalesce(is_visible, ?) = ?";
        String[] params = FormatUtils.concatArrays(
                new String[]{code},
                FormatUtils.yesArray(3)
        );
        return _queryFirst(TABLE, ID, Product.class, query, params);
    }

    /**
     * Exact name match without active or visibility filters; only the first matching row is
     * returned.
     */
    public static Product getProductByName(String name) {
        String query = "SELECT * FROM " + TABLE
                +" WHERE name = ?";
        String[] params = {
                name
        };
        return _queryFirst(TABLE, ID, Product.class, query, params);
    }

    public static Product get(long id) {
        return _get(TABLE, ID, Product.class, id);
    }

    /**
     * Looks the product up by product_uid in this table; the instance it is called on is only used
     * to reach the lookup.
     */
    @Override
    public Product get(String uid) {
        return _getByUid(TABLE, ID, UID, Product.class, uid);
    }
    /**
     * Static form for any product id; delete uses it so the parts are found from the id alone,
     * without touching the cache.
     */
    public static ArrayList<ProductPart> queryChildProductParts(long product_id) {
        String selectQuery = "SELECT * FROM "+PARTS_TABLE+" WHERE product_id = ?";
        String[] args ={String.valueOf(product_id)};
        return _queryAll(PARTS_TABLE, "product_part_id", ProductPart.class, selectQuery, args);
    }

    /**
     * Instance form used to fill the cache, keyed by this product's id.
     */
    private ArrayList<ProductPart> queryChildProductParts() {
        String selectQuery = "SELECT * FROM "+PARTS_TABLE+" WHERE product_id = ?";
        String[] args ={String.valueOf(id)};
        return _queryAll(PARTS_TABLE, "product_part_id", ProductPart.class, selectQuery, args);
    }

    /**
     * Loads once and then serves the cached list; later changes in the table are not seen unless
     * setAndSaveProductParts updates it.
     */
    public ArrayList<ProductPart> getProductParts() {
        if (partList == null) {
            partList = queryChildProductParts();
        }
        return partList;
    }

    /**
     * Replaces the stored parts with the given list: each given part is bound to this product and
     * saved, then each previously stored part whose child product is not in the list is deleted.
     * For example, stored children A and B with given A and C saves A and C, deletes B, and leaves
     * the cache holding A and C.
     */
    public void setAndSaveProductParts(ArrayList<ProductPart> parts) {
        // The stored parts must be loaded first, since both branches compare against or delete
        // from the cached list.
        getProductParts(); // preload
        // A null or empty list deletes every stored part, which is what a JSON import without
        // product_parts leads to.
        if (parts == null || parts.size() == 0) {
            // no parts given: delete all existing ones
            for (ProductPart part : partList) {
                part.delete();
            }
            partList.clear();
            return;
        }

        // Saving comes before the deletion pass, so a part that is kept is written before the
        // stored parts are checked.
        for (ProductPart part : parts) {
            part.product_id = id;
            part.save();
        }
        // po seznamu partList brisemo odvecne
        for (ProductPart part : partList) {
            boolean found = false;
            for (ProductPart jpart : parts) {
                if (part.child_product_id.equals(jpart.child_product_id)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                part.delete();
            }
        }
        // The cache now holds the given objects, not the ones read earlier from the table.
        partList.clear();
        partList.addAll(parts);
    }

    /**
     * Linear scan of the cached parts by child product id, loading them first if needed; returns
     * null when no part refers to that child.
     */
    public ProductPart findPartByChildProductId(Long child_product_id) {
        for (ProductPart pp : getProductParts()) {
            if (pp.child_product_id.equals(child_product_id)) {
                return pp;
            }
        }
        return null;
    }

    /**
     * Decided by this product's item type, looked up through setItemType_id.
     */
    public boolean isDynamicProduct() {
        return ItemType.get(setItemType_id).isDynamic();
    }

    /**
     * Loads each child product by id and stops at the first one tracked in the warehouse; only
     * direct children are checked.
     */
    public boolean isProductPartTrackWarehouse() {
        for (ProductPart part : getProductParts()) {
            Product child = Product.get(part.child_product_id);
            if (child.is_track_warehouse) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ordinary saves mark the row READY.
     */
    @Override
    public void save() {
        save(DocumentStatus.READY);
    }

    /**
     * Column values come from putContentValues; a non-null status replaces any syncStatus entry
     * with sync_status set to the status code, while a null status keeps what putContentValues
     * wrote. A missing product_uid is logged, but the save still runs.
     */
    public void save(DocumentStatus sync_status) {
        ContentValues values = new ContentValues();
        putContentValues(values, false);
        if (sync_status != null) {
            values.remove("syncStatus");
            values.put("sync_status", sync_status.code);
        }
        if (product_uid == null) {
            Log.error(LOG, "Missing product_uid in product save. This will fail for sure.");
        }
        _save(TABLE, ID, values);
    }

    /**
     * The product row is removed first, then every part row stored under its id.
     */
    @Override
    public void delete() {
        _delete(TABLE, ID);
        ArrayList<ProductPart> parts = queryChildProductParts(id);
        if (parts != null) {
            for (ProductPart part : parts) {
                part.delete();
            }
        }
    }

    /**
     * A failing record is logged at debug level and swallowed, so fields assigned before the
     * failure keep their new values.
     */
    @Override
    public void loadFromCursor(Cursor cursor) {
        try {
            loadData(new RecordAccessor(cursor), true, true);
        } catch (AppException e) {
            Log.debugWithException(LOG, e.getMessage(), e);
        }
    }

    @Override
    public void markSent() {
        baseMarkSent(TABLE, ID);
    }

    /**
     * Failures are logged and swallowed the same way as in loadFromCursor.
     */
    @Override
    public void loadFromBundle(Bundle arguments, boolean trySyncStatus) {
        try {
            loadData(new RecordAccessor(arguments), trySyncStatus, true);
        } catch (AppException e) {
            Log.debugWithException(LOG, e.getMessage(), e);
        }
    }

    /**
     * JSONException is logged and not rethrown, so the container may be only partly filled.
     */
    @Override
    public void putToContainer(RecordAccessor container, boolean withId, boolean trySyncStatus) {
        try {
            // the sync status is always written here
            saveData(container, withId, true);
        } catch (JSONException e) {
            Log.debugWithException(LOG, e.getMessage(), e);
        }
    }

    /**
     * Loads the data columns without id or sync status, then rebuilds jsonProductParts from
     * product_parts; a load failure is rethrown as an AppException with a resource message. Parts
     * are only prepared here and reach the table later through saveJson.
     */
    @Override
    public void loadFromJson(JSONObject source) throws AppException {
        try {
            loadData(new RecordAccessor(source), false, false);
        } catch (AppException e) {
            throw new AppException(R.string.error_cloud_entity_load_arg, e, e.getMessage());
        }
        // Reset first, so an earlier import cannot leave parts behind when this JSON has none.
        jsonProductParts = null;
        JSONArray parts;
        try {
            if (!source.has("product_parts") || source.isNull("product_parts")) {
                return;
            }
            jsonProductParts = new ArrayList<>();
            parts = source.getJSONArray("product_parts");
            Product p = new Product();
            Measure m = new Measure();
            // Each entry names its child product and measure by uid; these are resolved to local
            // rows, and the quantity falls back to zero.
            for (int i = 0; i < parts.length(); i++) {
                JSONObject partdata = parts.getJSONObject(i);
                // the uids are read here only to check the part data
                CursorUtils.getString("", "child_product_uid", partdata, false);
                CursorUtils.getString("", "measure_uid", partdata, false);
                MoneyAmount qty = CursorUtils.getDecimal(MoneyAmount.ZERO, "quantity", partdata, false);
                // The empty Product and Measure created before the loop are passed as templates
                // for the uid lookups.
                Product child = CursorUtils.resolveByUid(p, PARTS_TABLE, "child_product_uid", partdata);
                Measure measure = CursorUtils.resolveByUid(m, PARTS_TABLE, "measure_uid", partdata);
                ProductPart pp = null;
                // When this object already has an id, the stored part for the same child is
                // reused, so saving updates that part; this call also fills the part cache that
                // setAndSaveProductParts uses later.
                if (id != null) {
                    pp = findPartByChildProductId(child.id);
                }
                if (pp == null) {
                    pp = new ProductPart();
                }
                pp.product_id = id;
                pp.child_product_id = child.id;
                pp.measure_id = measure.id;
                pp.quantity = qty;
                jsonProductParts.add(pp);
            }
        } catch (JSONException e) {
            throw new AppException(R.string.error_cloud_entity_load_arg2, e, TABLE, e.getMessage());
        }
    }

    /**
     * Writes the data columns without id or sync status and adds product_parts only when parts
     * exist, with each part's ids replaced by uids. A part failure is rethrown as an AppException;
     * a failure in the product columns is reported and the method returns null.
     */
    @Override
    public JSONObject putToJson() throws AppException {
        try {
            JSONObject json = saveData(new RecordAccessor(new JSONObject()), false, false).json;
            if (getProductParts().size() > 0) {
                try {
                    JSONArray parts = new JSONArray();
                    for (ProductPart pp : getProductParts()) {
                        JSONObject part = pp.putToJson();
                        BillingUtils.replaceIdsWithUids(part);
                        parts.put(part);
                    }
                    json.put("product_parts", parts);
                } catch (JSONException e) {
                    throw new AppException(e, R.string.error_cloud_creating_json);
                }
            }
            return json;
        } catch (JSONException e) {
            ErrorReporter.report(e, R.string.error_cloud_entity_save);
        }
        return null;
    }

    @Override
    public void saveJson() {
        // A price above price_with_tax is only logged; the save still goes ahead.
        if (price.isGreaterThan(price_with_tax)) {
            Log.log(3, LOG, "price above price_with_tax");
        }
        // The product is saved as SENT before its parts, and the parts come from the preceding
        // loadFromJson.
        save(DocumentStatus.SENT);
        setAndSaveProductParts(jsonProductParts);
    }

    /**
     * Reuses the cached picture unless its id differs from picture_id, for example cached id 5
     * with picture_id changed to 7 reloads picture 7; a cached picture without an id is kept.
     */
    public Picture getPicture() {
        if (picture != null) {
            if (picture.id != null && !picture.id.equals(picture_id)) {
                picture = null;
            }
        }
        if (picture == null && picture_id != null) {
            picture = Picture.get(picture_id);
        }
        return picture;
    }

    public File getPictureFile() {
        Picture pic = getPicture();
        return (pic == null) ? null : pic.getPictureFile();
    }

    /**
     * Creates a picture named after a fresh uid, with a jpg file path, when the product has none,
     * then stores the bitmap and commits it.
     */
    public void setBitmapAndCommitPicture(Bitmap bmp) {
        Picture pic = getPicture();
        if (pic == null) {
            pic = new Picture();
            pic.picture_uid = FormatUtils.generateUid();
            pic.name = pic.picture_uid;
            pic.path = pic.picture_uid + ".jpg";
        }
        pic.setBitmap(bmp);
        pic.saveAndCommit();
        // Only the field is set here; the product row keeps the old picture_id until the product
        // itself is saved.
        picture_id = pic.id;
    }

    /**
     * Returns null when the product has no picture.
     */
    public Bitmap getBitmap() {
        Picture pic = getPicture();
        return (pic == null) ? null : pic.getBitmap(300);
    }

    /**
     * Falls back to the localized product title when the name is null or only blank.
     */
    @Override
    public String toString() {
        if (name != null && !name.trim().isEmpty()) {
            return name;
        } else {
            return PantheonRAApplication.instance.getResources().getString(R.string.title_product);
        }
    }

    /**
     * Compares the base entity state and every data column; the part cache, the picture cache and
     * jsonProductParts are not compared.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        final Product product = (Product) o;

        if (is_track_warehouse != product.is_track_warehouse) return false;
        if (is_whole != product.is_whole) return false;
        if (is_composite != product.is_composite) return false;
        if (is_for_sale != product.is_for_sale) return false;
        if (is_active != product.is_active) return false;
        if (is_scale != product.is_scale) return false;
        if (is_visible != product.is_visible) return false;
        if (product_uid != null ? !product_uid.equals(product.product_uid) : product.product_uid != null)
            return false;
        if (product_category_id != null ? !product_category_id.equals(product.product_category_id) : product.product_category_id != null)
            return false;
        if (measure_id != null ? !measure_id.equals(product.measure_id) : product.measure_id != null)
            return false;
        if (tax_group_id != null ? !tax_group_id.equals(product.tax_group_id) : product.tax_group_id != null)
            return false;
        if (code != null ? !code.equals(product.code) : product.code != null) return false;
        if (name != null ? !name.equals(product.name) : product.name != null) return false;
        if (price != null ? !price.equals(product.price) : product.price != null) return false;
        if (price_fee != null ? !price_fee.equals(product.price_fee) : product.price_fee != null)
            return false;
        if (price_with_tax != null ? !price_with_tax.equals(product.price_with_tax) : product.price_with_tax != null)
            return false;
        if (price_commission != null ? !price_commission.equals(product.price_commission) : product.price_commission != null)
            return false;
        if (min_stock != null ? !min_stock.equals(product.min_stock) : product.min_stock != null)
            return false;
        if (picture_id != null ? !picture_id.equals(product.picture_id) : product.picture_id != null)
            return false;
        if (upc_code != null ? !upc_code.equals(product.upc_code) : product.upc_code != null)
            return false;
        if (default_quantity != null ? !default_quantity.equals(product.default_quantity) : product.default_quantity != null)
            return false;
        if (setItemType_id != null ? !setItemType_id.equals(product.setItemType_id) : product.setItemType_id != null)
            return false;
        if (anPrice != null ? !anPrice.equals(product.anPrice) : product.anPrice != null)
            return false;
        if (note != null ? !note.equals(product.note) : product.note != null)
            return false;
        return sort != null ? sort.equals(product.sort) : product.sort == null;

    }

    /**
     * Two null lists are equal, and a null list never equals a non-null one; otherwise the sizes
     * must match and the parts must be equal position by position, so the same parts in another
     * order compare unequal.
     */
    public static boolean equalProductParts(ArrayList<ProductPart> aPartList, ArrayList<ProductPart> bPartList) {
        boolean identical = true;
        if (aPartList == null) {
            if (bPartList != null) {
                identical = false;
            }
        } else if (bPartList == null || aPartList.size() != bPartList.size()) {
            identical = false;
        } else {
            for (int i = 0; i < aPartList.size(); i++) {
                if (!aPartList.get(i).equals(bPartList.get(i))) {
                    return false;
                }
            }
        }
        return identical;
    }

    /**
     * Combines the same fields that equals compares, so products that are equal also get equal
     * hash codes.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (product_uid != null ? product_uid.hashCode() : 0);
        result = 31 * result + (product_category_id != null ? product_category_id.hashCode() : 0);
        result = 31 * result + (measure_id != null ? measure_id.hashCode() : 0);
        result = 31 * result + (tax_group_id != null ? tax_group_id.hashCode() : 0);
        result = 31 * result + (code != null ? code.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (price != null ? price.hashCode() : 0);
        result = 31 * result + (price_fee != null ? price_fee.hashCode() : 0);
        result = 31 * result + (price_with_tax != null ? price_with_tax.hashCode() : 0);
        result = 31 * result + (price_commission != null ? price_commission.hashCode() : 0);
        result = 31 * result + (min_stock != null ? min_stock.hashCode() : 0);
        result = 31 * result + (is_track_warehouse ? 1 : 0);
        result = 31 * result + (is_whole ? 1 : 0);
        result = 31 * result + (is_composite ? 1 : 0);
        result = 31 * result + (is_for_sale ? 1 : 0);
        result = 31 * result + (picture_id != null ? picture_id.hashCode() : 0);
        result = 31 * result + (upc_code != null ? upc_code.hashCode() : 0);
        result = 31 * result + (is_active ? 1 : 0);
        result = 31 * result + (default_quantity != null ? default_quantity.hashCode() : 0);
        result = 31 * result + (is_scale ? 1 : 0);
        result = 31 * result + (setItemType_id != null ? setItemType_id.hashCode() : 0);
        result = 31 * result + (anPrice != null ? anPrice.hashCode() : 0);
        result = 31 * result + (is_visible ? 1 : 0);
        result = 31 * result + (sort != null ? sort.hashCode() : 0);
        result = 31 * result + (note != null ? note.hashCode() : 0);
        return result;
    }
}
