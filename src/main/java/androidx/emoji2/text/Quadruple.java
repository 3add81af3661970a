package androidx.emoji2.text;

/**
 * Four values first to fourth whose meaning each caller gives, such as a chosen product with its
 * code, quantity and price.
 */
public class Quadruple {
    public Object first;
    public Object second;
    public Object third;
    public Object fourth;
}
