/*
 * Holds a tag, a label and a class; toString returns the label, which may be null.
 */
package app.sync;

public final class SelectableItem {
   public String tag;
   public String label;
   public Class itemType;


   @Override
   public final String toString() {
       return this.label;
   }
}
