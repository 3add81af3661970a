/*
 * Immutable pair of a label and a PrintFormat payload, both fixed at construction.
 */
package app.print2;

import payment.protocol.PrintFormat;

public final class ResultHolder {
   public final String label;
   public final PrintFormat payload;

   public ResultHolder(String label, PrintFormat payload) {
      this.label = label;
      this.payload = payload;
   }
}
