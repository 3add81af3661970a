/*
 * Loads typefaces for a list of font requests and caches them by a string key. The static
 * executor, lock and pendingCallbacks map are shared state; FontLoadCallback reads and removes
 * pendingCallbacks entries under the lock. fetchFont checks the cache first, then fetches font
 * info through ReportWriter.fetchFonts and turns its status into a result code. Only when that
 * code is 0 does it build a Typeface, cache it and return it. buildFontIdentifier produces the
 * kind of joined request key that can serve as the cache and callback key.
 */
package app.fonts;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Trace;

import androidx.collection.LruCache;
import androidx.collection.SimpleArrayMap;
import app.fenrator.DialogHolder;

import com.bumptech.glide.QueryHelpers;

import graphics.TypefaceHelper;

import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class FontRequestWorker {
    public static final ThreadPoolExecutor executor;
    public static final Object lock;
    public static final LruCache typefaceCache;
    /**
     * Maps a request key to the consumers waiting for that request's result; touch it only while
     * holding lock.
     */
    public static final SimpleArrayMap pendingCallbacks = new SimpleArrayMap(0);

    static {
        NamedThreadFactory threadFactory = new NamedThreadFactory(0);
        LinkedBlockingDeque linkedBlockingDeque = new LinkedBlockingDeque();
        TimeUnit timeUnit = TimeUnit.MILLISECONDS;
        // With 0 core threads and an unbounded deque, the pool never grows past one thread, so
        // queued tasks run one at a time. allowCoreThreadTimeOut lets that thread exit after 10
        // seconds idle.
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(0, 1, 10000, timeUnit, linkedBlockingDeque, threadFactory);
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        executor = threadPoolExecutor;
        // Holds at most 16 typefaces, since androidx LruCache counts each entry as size 1 by
        // default.
        typefaceCache = new LruCache(16);
        lock = new Object();
    }

    /**
     * Joins each request's identifier with "-" and i, separated by ";". For identifiers "a" and
     * "b" with i = 400 the result is "a-400;b-400". An empty list gives "".
     */
    public static String buildFontIdentifier(int i, List list) {
        StringBuilder sb = new StringBuilder();
        for (int i2 = 0; i2 < list.size(); i2++) {
            sb.append(((ReturnItemsAdapter) list.get(i2)).identifier);
            sb.append("-");
            sb.append(i);
            if (i2 < list.size() - 1) {
                sb.append(";");
            }
        }
        return sb.toString();
    }

    /**
     * str is the cache key and i is passed to the typeface builders. On success the result carries
     * the typeface; otherwise it carries -1 (package not found), -2, -3 or a positive code from
     * the fetched font info.
     */
    public static InvoiceItem2 fetchFont(String str, Context context, List list, int i) {
        LruCache cache = typefaceCache;
        Typeface typeface;
        QueryHelpers.beginTraceSection("getFontSync");
        try {
            // A cache hit returns at once; the outer finally still ends the "getFontSync" trace
            // section.
            typeface = (Typeface) cache.get(str);
            if (typeface != null) {
                return new InvoiceItem2(typeface);
            }
            DialogHolder dialogHolder;
            try {
                dialogHolder = ReportWriter.fetchFonts(context, list);
            } catch (PackageManager.NameNotFoundException unused) {
                return new InvoiceItem2(-1);
            }
            List list2 = (List) dialogHolder.payload;
            // 0 means all fonts are ready, anything else is returned as the error code
            int i3 = -3;
            // Status 0 scans the first entry's array, status 1 gives -2, and any other status
            // keeps -3.
            switch (dialogHolder.index) {
                case 0:
                    ItemClickListener[] itemClickListenerArr = (ItemClickListener[]) list2.get(0);
                    if (itemClickListenerArr != null && itemClickListenerArr.length != 0) {
                        int length = itemClickListenerArr.length;
                        i3 = 0;
                        // The scan stops at the first nonzero code. For [0, 2, 0] it returns 2,
                        // for [0, -5] it returns -3, and all zeros give 0. A null or empty array
                        // gives 1 instead.
                        for (int i4 = 0; i4 < length; i4++) {
                            int i5 = itemClickListenerArr[i4].resultCode;
                            if (i5 != 0) {
                                if (i5 < 0) {
                                    i3 = -3;
                                } else {
                                    i3 = i5;
                                }
                                break;
                            }
                        }
                    } else {
                        i3 = 1;
                    }
                    break;
                case 1:
                    i3 = -2;
                    break;
            }
            if (i3 != 0) {
                return new InvoiceItem2(i3);
            }
            // Only the first entry's array is used when there is one entry or the SDK is below 29;
            // otherwise the whole list goes to the fallback builder.
            if (list2.size() <= 1 || Build.VERSION.SDK_INT < 29) {
                ItemClickListener[] itemClickListenerArr2 = (ItemClickListener[]) list2.get(0);
                QueryHelpers.beginTraceSection("TypefaceCompat.createFromFontInfo");
                try {
                    typeface = TypefaceHelper.impl.s(context, itemClickListenerArr2, i);
                } finally {
                    // This closes only the inner section; the outer finally closes "getFontSync",
                    // keeping the sections balanced on this thread.
                    Trace.endSection();
                }
            } else {
                QueryHelpers.beginTraceSection("TypefaceCompat.createFromFontInfoWithFallback");
                try {
                    typeface = TypefaceHelper.impl.t(context, list2, i);
                } finally {
                    Trace.endSection();
                }
            }

            // Only a non-null typeface is cached, so a failed build is retried on the next call
            // and is reported as -3.
            if (typeface != null) {
                cache.put(str, typeface);
                return new InvoiceItem2(typeface);
            }
            return new InvoiceItem2(-3);
        } finally {
            Trace.endSection();
        }
    }

}
