/*
 * Builds one item object from a JSON value passed as a plain Object.
 */
package app.adapters;

public interface ItemFactory
{
    Object create(Object json);
}
