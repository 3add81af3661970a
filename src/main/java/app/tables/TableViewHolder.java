package app.tables;

import app.holder.BaseViewHolder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import si.a1.blagajna.R;

/**
 * Prikaz mize.
 */
public final class TableViewHolder extends BaseViewHolder {

   /** Ikona statusa */
   public final ImageView statusIcon;
   /** Besedni opis statusa */
   public final TextView statusText;
   /** Ime mize */
   public final TextView nameText;
   /** Uporabnik mize */
   public final TextView userText;
   /** Znesek mize */
   public final TextView amountText;

   // Glavni view. Klik nanj začne delo za mizo.
   public final View rootView;

   /** Trenutno prikazana miza. */
   public TableSummary summary;


   /**
    * The row's views are looked up once here, not on every bind. The adapter null-checks
    * statusText, so a row layout may leave it out.
    */
   public TableViewHolder(View itemView) {
      super(itemView);

      rootView = itemView;
      statusIcon = itemView.findViewById(R.id.icStatus);
      statusText = itemView.findViewById(R.id.status);
      nameText = itemView.findViewById(R.id.name);
      userText = itemView.findViewById(R.id.user);
      amountText = itemView.findViewById(R.id.amount);
   }

}
