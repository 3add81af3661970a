package androidx.viewbinding;

import android.view.View;

/**
 * Stand-in for AndroidX's view binding interface (androidx.databinding:viewbinding), which no
 * registry here serves. The image cropper's generated bindings implement it.
 */
public interface ViewBinding {
    View getRoot();
}
