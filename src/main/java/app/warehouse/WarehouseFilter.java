/*
 * Carries a mutable name pattern and category id. The empty constructor leaves both null.
 */
package app.warehouse;

/** (i) nulls are allowed */
public final class WarehouseFilter {

    public String  nameFilter;
    public Long    categoryId;

    public WarehouseFilter (final String nameFilter, final Long categoryId)  {

        this.nameFilter = nameFilter;
        this.categoryId = categoryId;
    }
    public WarehouseFilter () {}

}
