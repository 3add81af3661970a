/*
 * Callback that receives the index of a selected item as an int.
 */
package app.invoice;

public interface IntSelectListener {
    void onItemSelected(int index);
}
