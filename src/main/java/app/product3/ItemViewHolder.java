/*
 * Holds a list row's text1 label, looked up once when the holder is built.
 */
package app.product3;

import app.holder.BaseViewHolder;

import android.view.View;
import android.widget.TextView;

import si.a1.blagajna.R;

public final class ItemViewHolder extends BaseViewHolder {
  public final TextView labelView;

  public ItemViewHolder(View v) {
    super(v);
    labelView = v.findViewById(R.id.text1);
  }
}
