package inputcontent;

import android.content.ClipDescription;
import android.net.Uri;

/**
 * Content handed over by an input method: its uri, description and a fallback uri.
 */
public interface InputContentInfo {
    Uri getUri();

    ClipDescription getDescription();

    Uri getFallbackUri();

    void onDetach();

    /** The platform's own content info object, or null where there is none. */
    Object getEmptyValue();
}
