/*
 * Mutable holder for a single nullable Long id, null at first.
 */
package app.inventory.ui;

public final class IdHolder {

  public Long id;

  public IdHolder() {
  }

}
