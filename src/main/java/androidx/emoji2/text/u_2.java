package androidx.emoji2.text;

/**
 * Four values a to d whose meaning each caller gives, such as a chosen product with its code,
 * quantity and price.
 */
public class u_2 {
    public Object a;
    public Object b;
    public Object c;
    public Object d;
}
