/*
 * Callbacks for entered text and for a selected SessionHolder.
 */
package app.invoice;

public interface SelectionListener {
    void onTextEntered(String text);

    void onSelectionMade(SessionHolder holder);
}
