package eu.ralsaren.pantheonra.uicomponents;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import app.ui.ValueCallback;

/**
 * Text field of the input dialogs that reports a key pressed while the soft keyboard is open
 * (the Back key that closes it) to the dialog, which then dismisses itself.
 */
public class ListenerEditText extends EditText {
    public ValueCallback keyImeChangeListener;

    public ListenerEditText(Context context) {
        super(context);
    }

    public ListenerEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setKeyImeChangeListener(ValueCallback listener) {
        keyImeChangeListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyImeChangeListener != null && event.getAction() == KeyEvent.ACTION_UP) {
            keyImeChangeListener.onSelected(keyCode);
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
