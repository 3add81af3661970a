/*
 * Reads the MaterialCalendarItem attributes of one style resource into final fields. The
 * TypedArray is recycled before the style is returned, so the object keeps no hold on it.
 */
package app.holder;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Rect;

import com.google.android.material.R;

/**
 * The look of one kind of calendar day (insets, fill, text and stroke colours, stroke width), read
 * from a MaterialCalendarItem style.
 */
public final class ItemStyle {
    public final Rect insets;
    public final ColorStateList fillColor;
    public final ColorStateList textColor;
    public final ColorStateList strokeColor;
    public final int strokeWidth;

    private ItemStyle(Rect insets, ColorStateList fillColor, ColorStateList textColor, ColorStateList strokeColor, int strokeWidth) {
        this.insets = insets;
        this.fillColor = fillColor;
        this.textColor = textColor;
        this.strokeColor = strokeColor;
        this.strokeWidth = strokeWidth;
    }

    public static ItemStyle create(Context context, int styleResId) {
        // Attributes are resolved against the given style resource and the context's theme.
        TypedArray array = context.obtainStyledAttributes(styleResId, R.styleable.MaterialCalendarItem);
        // A missing inset counts as 0; getDimensionPixelOffset truncates toward zero.
        Rect insets = new Rect(array.getDimensionPixelOffset(R.styleable.MaterialCalendarItem_android_insetLeft, 0),
                array.getDimensionPixelOffset(R.styleable.MaterialCalendarItem_android_insetTop, 0),
                array.getDimensionPixelOffset(R.styleable.MaterialCalendarItem_android_insetRight, 0),
                array.getDimensionPixelOffset(R.styleable.MaterialCalendarItem_android_insetBottom, 0));
        // A colour attribute that is not set gives a null ColorStateList. getDimensionPixelSize
        // rounds, and a non-zero width is at least one pixel.
        ItemStyle style = new ItemStyle(insets, array.getColorStateList(R.styleable.MaterialCalendarItem_itemFillColor),
                array.getColorStateList(R.styleable.MaterialCalendarItem_itemTextColor),
                array.getColorStateList(R.styleable.MaterialCalendarItem_itemStrokeColor),
                array.getDimensionPixelSize(R.styleable.MaterialCalendarItem_itemStrokeWidth, 0));
        // Must follow every read, because a recycled TypedArray may not be read again.
        array.recycle();
        return style;
    }
}
