/*
 * Caps the size a RelativeLayout is measured at. The constructor reads two pixel limits from
 * styled attributes, and onMeasure shrinks any incoming spec above its limit before RelativeLayout
 * measures normally.
 */
package eu.ralsaren.pantheonra.util.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import app.core.AttrIds;

/**
 * RelativeLayout that caps its measured height and width to the maximum
 * dimensions given in its XML attributes.
 */
public class BoundRelativeLayout extends RelativeLayout {

	public final int maxHeight;
	public final int maxWidth;

	public BoundRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray ta = context.obtainStyledAttributes(attrs, AttrIds.PRIMARY_ATTRS);
		// Index 0 is the height cap and index 1 the width cap. An unset attribute gives 0, which
		// turns that cap off.
		maxHeight = ta.getDimensionPixelSize(0, 0);
		maxWidth = ta.getDimensionPixelSize(1, 0);
		ta.recycle();
	}


	/**
	 * The measure mode is kept. For example, AT_MOST 1200 with maxHeight 800 becomes AT_MOST 800,
	 * while 600 passes through unchanged.
	 */
	@Override
	public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Clamp height
		heightMeasureSpec = MeasureSpec.getSize(heightMeasureSpec) > maxHeight && maxHeight > 0
				? MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.getMode(heightMeasureSpec))
				: heightMeasureSpec;

		// Clamp width
		widthMeasureSpec = MeasureSpec.getSize(widthMeasureSpec) > maxWidth && maxWidth > 0
				? MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.getMode(widthMeasureSpec))
				: widthMeasureSpec;

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
