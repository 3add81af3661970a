package app.holder;

/**
 * An article as the fiscal printer stores it: PLU, name, unit of measure, tax group and price.
 */
public final class Article {
    public final int mode;
    public int plu;
    public Object name;
    public Object unit;
    public Object taxGroup;
    public Object price;

    public Article(int mode) {
        this.mode = mode;
    }
}
