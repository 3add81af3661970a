/*
 * Delivers a font-load result in one of two ways, chosen by mode. Mode 0 hands the result to a
 * single holder and swaps a null result for an error result with code -3. Any other mode treats
 * arg as a request key. It takes and removes that key's waiting consumers from
 * FontRequestWorker.pendingCallbacks under its lock, then passes the same result to each of them.
 */
package app.fonts;

import androidx.collection.SimpleArrayMap;
import app.holder.TypedHolder2;

import androidx.core.util.Consumer;

import java.util.ArrayList;

public final class FontLoadCallback implements Consumer {
    public final int mode;
    public final Object arg;

    @Override
    public final void accept(Object obj) {
        switch (mode) {
            case 0:
                InvoiceItem2 typefaceResult = (InvoiceItem2) obj;
                if (typefaceResult == null) {
                    typefaceResult = new InvoiceItem2(-3);
                }
                ((TypedHolder2)arg).onTypefaceResult(typefaceResult);
                return;
            default:
                InvoiceItem2 results = (InvoiceItem2) obj;
                ArrayList callbacks;
                synchronized (FontRequestWorker.lock) {
                    SimpleArrayMap pending = FontRequestWorker.pendingCallbacks;
                    callbacks = (ArrayList) pending.get((String) arg);
                    if (callbacks == null) {
                        return;
                    }
                    // Removing the key inside the lock means the next request for the same key
                    // starts a fresh list.
                    pending.remove((String) arg);
                }
                // Callbacks run after the lock is released, so one that starts a new request for
                // this key cannot block on the lock.
                for (int i = 0; i < callbacks.size(); i++) {
                    ((Consumer) callbacks.get(i)).accept(results);
                }
                return;
        }
    }

    public FontLoadCallback(Object arg, int mode) {
        this.mode = mode;
        this.arg = arg;
    }

}
