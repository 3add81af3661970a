/*
 * View holder that keeps the row's text1 TextView, looked up once when the holder is created.
 */
package app.invoice;

import app.holder.BaseViewHolder;

import android.view.View;
import android.widget.TextView;

import si.a1.blagajna.R;

public final class TextViewHolder extends BaseViewHolder
{
  public final TextView text;

  public TextViewHolder(View view)
  {
    super(view);
    text = view.findViewById(R.id.text1);
  }
}
