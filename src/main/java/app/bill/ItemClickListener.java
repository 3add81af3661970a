/*
 * Callback that receives the adapter position of an invoice item row.
 */
package app.bill;

public interface ItemClickListener {
    void onItemSelected(int position);
}
