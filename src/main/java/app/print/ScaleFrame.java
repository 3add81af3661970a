/*
 * Converts lines of the scale's fixed-width text protocol in both directions. parse reads a weight
 * line starting "99" or a set-value line starting "98" and leaves the other fields null. toCommand
 * builds a "98" line with a checksum for sending. equals and hashCode compare all five fields, and
 * two nulls count as equal.
 */
package app.print;

import app.solver.StringUtil;

import java.util.Locale;

public final class ScaleFrame {
   public Integer weight;
   public Integer setValue;
   public Integer pieces;
   public Boolean tare;
   public Boolean stable;

   /**
    * Example: "990012341000005" gives stable true, weight 1234, tare false and pieces 5, while
    * "9800500" gives setValue 500. Characters after these fields are ignored. Other prefixes give
    * null, and a short line or one with non-digits throws.
    */
   public static ScaleFrame parse(String frame) {
      ScaleFrame f = new ScaleFrame();
      if (frame.startsWith("99")) {
         f.stable = frame.charAt(2) == '0';
         f.weight = Integer.parseInt(frame.substring(3, 8));
         f.tare = frame.charAt(8) == '0';
         f.pieces = Integer.parseInt(frame.substring(9, 15));
      } else {
         if (!frame.startsWith("98")) {
            return null;
         }

         f.setValue = Integer.parseInt(frame.substring(2, 7));
      }

      return f;
   }

   /**
    * Example: setValue 42 gives "9800042", whose characters XOR to 0x37 ('7'), so the result is
    * "98000427\r\n". A null setValue gives null, meaning there is nothing to send.
    */
   public final String toCommand() {
      if (this.setValue != null) {
         String frame = "98" + String.format(Locale.US, "%05d", this.setValue);
         StringBuilder b = StringUtil.newBuilder(frame);
         byte lrc;
         char[] chars = frame.toCharArray();
         // XOR checksum over all characters of the frame
         lrc = (byte)chars[0];

         for(int i = 1; i < chars.length; ++i) {
            lrc = (byte)(lrc ^ chars[i]);
         }
         return b.append((char)lrc).toString() + "\r\n";
      } else {
         return null;
      }
   }

   @Override
   public final boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (obj == null) {
         return false;
      } else if (!(obj instanceof ScaleFrame)) {
         return false;
      } else {

         ScaleFrame other = (ScaleFrame)obj;
         if (this.setValue == null) {
            if (other.setValue != null) {
               return false;
            }
         } else if (!this.setValue.equals(other.setValue)) {
            return false;
         }

         if (this.pieces == null) {
            if (other.pieces != null) {
               return false;
            }
         } else if (!this.pieces.equals(other.pieces)) {
            return false;
         }

         if (this.tare == null) {
            if (other.tare != null) {
               return false;
            }
         } else if (!this.tare.equals(other.tare)) {
            return false;
         }

         if (this.weight == null) {
            if (other.weight != null) {
               return false;
            }
         } else if (!this.weight.equals(other.weight)) {
            return false;
         }

         if (this.stable == null) {
            if (other.stable != null) {
               return false;
            }
         } else if (!this.stable.equals(other.stable)) {
            return false;
         }

         return true;
      }
   }

   /**
    * Combines the same five fields that equals compares, so equal frames hash alike.
    */
   @Override
   public final int hashCode() {
      int result = 1;
      result = 31 * result + (this.setValue == null ? 0 : this.setValue.hashCode());
      result = 31 * result + (this.pieces == null ? 0 : this.pieces.hashCode());
      result = 31 * result + (this.tare == null ? 0 : this.tare.hashCode());
      result = 31 * result + (this.weight == null ? 0 : this.weight.hashCode());
      result = 31 * result + (this.stable == null ? 0 : this.stable.hashCode());
      return result;
   }

}
