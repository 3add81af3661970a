/*
 * Callbacks that a detail fragment's host activity implements. The host supplies the entity to
 * show and is told when it is stored, changed or when edits are canceled.
 */
package app.undo;

public interface DetailListener {

    void onItemStored(Object obj);

    void onItemChanged(Object obj);

    void onItemCanceled(Object obj);

    Object getEntity();
}
