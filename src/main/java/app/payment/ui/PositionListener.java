/*
 * Callback that reports which list position the user picked.
 */
package app.payment.ui;

public interface PositionListener {

    void onPositionSelected(int position);

}
