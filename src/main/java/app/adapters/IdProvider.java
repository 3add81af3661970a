/*
 * Maps any item to a boxed Long identifier; the boxed type allows null.
 */
package app.adapters;

public interface IdProvider
{
    Long getItemId(Object item);
}
