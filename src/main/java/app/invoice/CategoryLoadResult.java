/*
 * Carries one category load's products, selection flags and category ids into applyLoadResult.
 */
package app.invoice;

import java.util.ArrayList;

public final class CategoryLoadResult {
    public ArrayList products;
    public boolean showFrequent;
    public long categoryId;
    public Long lastCategoryId;
}
