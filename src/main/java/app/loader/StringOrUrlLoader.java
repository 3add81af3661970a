/*
 * Adapts input for a delegate loader: kind 0 turns a string into a Uri and passes it on, and any
 * other kind wraps a URL in InvoiceItem2 and passes that on. handles always answers true, so all
 * filtering happens in buildLoadData.
 */
package app.loader;

import android.net.Uri;
import android.text.TextUtils;

import app.codec.Options;

import java.io.File;
import java.net.URL;

public final class StringOrUrlLoader implements PasswordTransformationMethod2 {
    public final PasswordTransformationMethod2 delegate;
    public final int kind;

    public StringOrUrlLoader(PasswordTransformationMethod2 passwordTransformationMethod2, int i) {
        this.kind = i;
        this.delegate = passwordTransformationMethod2;
    }

    @Override
    public final LoadResult buildLoadData(Object obj, int i, int i2, Options options) {
        int i3 = this.kind;
        PasswordTransformationMethod2 passwordTransformationMethod2 = this.delegate;
        switch (i3) {
            case 0:
                String str = (String) obj;
                Uri uri = null;
                if (!TextUtils.isEmpty(str)) {
                    // A leading slash means an absolute path; for example, "/data/a.png" becomes a
                    // file Uri without parsing.
                    if (str.charAt(0) == '/') {
                        uri = Uri.fromFile(new File(str));
                    } else {
                        uri = Uri.parse(str);
                        // no scheme: treat the string as a file path
                        if (uri.getScheme() == null) {
                            uri = Uri.fromFile(new File(str));
                        }
                    }
                }
                // A null or empty string, or a Uri the delegate does not handle, yields null
                // rather than an exception.
                if (uri == null || !passwordTransformationMethod2.handles(uri)) {
                    return null;
                }
                return passwordTransformationMethod2.buildLoadData(uri, i, i2, options);
            default:
                // The cast throws if a loader of this kind gets anything other than a URL.
                return passwordTransformationMethod2.buildLoadData(new InvoiceItem2((URL) obj), i, i2, options);
        }
    }

    public final boolean handles(Object obj) {
        switch (this.kind) {
            case 0:
                return true;
            default:
                return true;
        }
    }
}
