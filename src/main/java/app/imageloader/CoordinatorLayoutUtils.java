/*
 * Records the styled-attribute data of a CoordinatorLayout by calling
 * View.saveAttributeDataForStyleable with this app's default style attribute.
 */
package app.imageloader;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import si.a1.blagajna.R;

public abstract class CoordinatorLayoutUtils {
    public static void saveAttributes(CoordinatorLayout coordinatorLayout, Context context, int[] styleable, AttributeSet attrs, TypedArray attributes) {
        // The theme attribute R.attr.coordinatorLayoutStyle is the default style attribute and 0
        // means no default style resource, so values come only from the XML attributes, the passed
        // styled attributes and the theme.
        coordinatorLayout.saveAttributeDataForStyleable(context, styleable, attrs, attributes, R.attr.coordinatorLayoutStyle, 0);
    }
}
