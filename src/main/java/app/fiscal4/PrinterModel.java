/*
 * Identifies a printer model by numeric id and display name; three fixed instances exist, and
 * fromId maps ids 1 to 3 onto them. Equality and hashing use only the id, so a separately
 * constructed instance with the same id equals the matching constant whatever its name.
 */
package app.fiscal4;

public final class PrinterModel {
   public static final PrinterModel GALEB = new PrinterModel("Galeb", 1);
   public static final PrinterModel HCP = new PrinterModel("HCP", 2);
   public static final PrinterModel DATECS = new PrinterModel("Datecs", 3);
   public final String name;
   public final int id;

   public PrinterModel(String name, int id) {
      this.name = name;
      this.id = id;
   }

   /**
    * Any id other than 1, 2 or 3 returns null, so callers must handle unknown ids.
    */
   public static PrinterModel fromId(int id) {
      if (id != 1) {
         if (id != 2) {
            return id != 3 ? null : DATECS;
         } else {
            return HCP;
         }
      } else {
         return GALEB;
      }
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (other != null && PrinterModel.class == other.getClass()) {
         return this.id == ((PrinterModel)other).id;
      } else {
         return false;
      }
   }

   @Override
   public final int hashCode() {
      return this.id;
   }

   @Override
   public final String toString() {
      return this.name;
   }
}
