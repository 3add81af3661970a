/*
 * Builds appcompat-style tints and a rating-bar drawable from theme attributes, and also serves as
 * an untyped holder that UsersFragment fills in onCreateView and that UsersClickListener and
 * newUserCreated read back. getTintList maps a drawable resource id to a ColorStateList in three
 * ways: fixed ids resolve to colour resources through DiffHelper or to lists built here, the three
 * button ids share createButtonTintList, and remaining ids are searched with containsState in the
 * int arrays read from fragment, recyclerView and users. createRatingDrawable,
 * createButtonTintList and tintDrawable are static and use no instance state.
 */
package app.fiscal3;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import androidx.appcompat.R;
import androidx.appcompat.widget.AppCompatDrawableManager;
import androidx.appcompat.widget.ThemeUtils;
import androidx.core.graphics.ColorUtils;

import app.protocol.DiffHelper;

public final class DrawableHelper {
    /**
     * These public Object fields carry no type, so every reader casts them; UsersFragment stores
     * its ListAdapter2 here and newUserCreated casts it back to refresh the list.
     */
    public Object adapter;
    /**
     * UsersClickListener mode 0 reads this as the UsersFragment so it can reach the activity's
     * fragment manager.
     */
    public Object fragment;
    public Object recyclerView;
    /**
     * UsersFragment stores the user list shown by the adapter here, and newUserCreated clears and
     * refills this same list object.
     */
    public Object users;
    public Object activity;
    public Object view;
    public Object util;

    // appcompat's ThemeUtils keeps its state sets package-private
    static final int[] DISABLED_STATE_SET = {-android.R.attr.state_enabled};
    static final int[] FOCUSED_STATE_SET = {android.R.attr.state_focused};
    static final int[] PRESSED_STATE_SET = {android.R.attr.state_pressed};
    static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};
    /**
     * An empty set matches every state, so as the last spec of a ColorStateList it acts as the
     * fallback; the negated enabled attribute above matches only when the view is not enabled.
     */
    static final int[] EMPTY_STATE_SET = new int[0];

    /**
     * Linear scan of stateSet for state. An empty array yields false, and a null array throws
     * NullPointerException from the for-each. getTintList also uses it to search arrays of
     * drawable ids, not only state sets.
     */
    public static boolean containsState(int[] stateSet, int state) {
        for (int candidate : stateSet) {
            if (candidate == state) {
                return true;
            }
        }
        return false;
    }

    /**
     * ColorStateList takes the first spec that matches, so the order of the four states matters.
     * The first state uses colorButtonNormal, the next two use the highlight colour combined with
     * baseColor, and the last uses baseColor itself.
     */
    public static ColorStateList createButtonTintList(android.content.Context context, int baseColor) {
        int highlightColor = ThemeUtils.getThemeAttrColor(context, R.attr.colorControlHighlight);
        // The borderless button passes baseColor 0. Compositing the highlight over a fully
        // transparent colour returns the highlight unchanged, so pressed and focused show the bare
        // highlight and the default state stays transparent.
        return new ColorStateList(new int[][]{DISABLED_STATE_SET, PRESSED_STATE_SET, FOCUSED_STATE_SET, EMPTY_STATE_SET}, new int[]{ThemeUtils.getDisabledThemeAttrColor(context, R.attr.colorButtonNormal), ColorUtils.compositeColors(highlightColor, baseColor), ColorUtils.compositeColors(highlightColor, baseColor), baseColor});
    }

    /**
     * Builds a three-layer rating-bar drawable in which every star is a square whose side is the
     * given dimension in pixels. The background is a full star, the secondary progress is a half
     * star, and the progress is a full star tiled horizontally.
     */
    public static LayerDrawable createRatingDrawable(AppCompatDrawableManager manager, android.content.Context context, int dimensionId) {
        BitmapDrawable progressDrawable;
        BitmapDrawable backgroundDrawable;
        BitmapDrawable secondaryDrawable;
        int dimensionPixelSize = context.getResources().getDimensionPixelSize(dimensionId);
        Drawable starDrawable = manager.getDrawable(context, R.drawable.abc_star_black_48dp);
        Drawable halfStarDrawable = manager.getDrawable(context, R.drawable.abc_star_half_black_48dp);
        // The theme's star is reused only when it is already a bitmap of exactly the target size.
        // Otherwise it is rasterised into a new ARGB_8888 square; for example, a dimension of 16
        // gives a 16 by 16 pixel bitmap.
        if ((starDrawable instanceof BitmapDrawable) && starDrawable.getIntrinsicWidth() == dimensionPixelSize && starDrawable.getIntrinsicHeight() == dimensionPixelSize) {
            backgroundDrawable = (BitmapDrawable) starDrawable;
            // A second BitmapDrawable over the same bitmap lets the progress layer tile without
            // changing how the background draws.
            progressDrawable = new BitmapDrawable(backgroundDrawable.getBitmap());
        } else {
            Bitmap bitmap = Bitmap.createBitmap(dimensionPixelSize, dimensionPixelSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // setBounds sets the drawing area to the whole square before draw renders the drawable
            // into the canvas.
            starDrawable.setBounds(0, 0, dimensionPixelSize, dimensionPixelSize);
            starDrawable.draw(canvas);
            backgroundDrawable = new BitmapDrawable(bitmap);
            progressDrawable = new BitmapDrawable(bitmap);
        }
        // Repeating along X tiles the star across the width of the layer instead of stretching one
        // star.
        progressDrawable.setTileModeX(Shader.TileMode.REPEAT);
        if ((halfStarDrawable instanceof BitmapDrawable) && halfStarDrawable.getIntrinsicWidth() == dimensionPixelSize && halfStarDrawable.getIntrinsicHeight() == dimensionPixelSize) {
            secondaryDrawable = (BitmapDrawable) halfStarDrawable;
        } else {
            Bitmap halfBitmap = Bitmap.createBitmap(dimensionPixelSize, dimensionPixelSize, Bitmap.Config.ARGB_8888);
            Canvas halfCanvas = new Canvas(halfBitmap);
            halfStarDrawable.setBounds(0, 0, dimensionPixelSize, dimensionPixelSize);
            halfStarDrawable.draw(halfCanvas);
            secondaryDrawable = new BitmapDrawable(halfBitmap);
        }
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{backgroundDrawable, secondaryDrawable, progressDrawable});
        // The ids must match the order of the array above, because a ProgressBar looks its layers
        // up by these android.R.id values.
        layerDrawable.setId(0, android.R.id.background);
        layerDrawable.setId(1, android.R.id.secondaryProgress);
        layerDrawable.setId(2, android.R.id.progress);
        return layerDrawable;
    }

    /**
     * A null mode falls back to SRC_IN. mutate() keeps the filter off other drawables that share
     * the same constant state.
     */
    public static void tintDrawable(Drawable drawable, int color, PorterDuff.Mode mode) {
        if (mode == null) {
            mode = PorterDuff.Mode.SRC_IN;
        }
        drawable.mutate().setColorFilter(AppCompatDrawableManager.getPorterDuffColorFilter(color, mode));
    }

    /**
     * Fixed drawable ids are checked first, then the three id arrays, then the seekbar thumb. The
     * first match wins, so an id present in more than one array gets the earlier array's tint, and
     * an id that matches nothing returns null.
     */
    public ColorStateList getTintList(android.content.Context context, int resId) {
        if (resId == R.drawable.abc_edit_text_material) {
            return DiffHelper.getColorStateList(context, R.color.abc_tint_edittext);
        }
        if (resId == R.drawable.abc_switch_track_mtrl_alpha) {
            return DiffHelper.getColorStateList(context, R.color.abc_tint_switch_track);
        }
        if (resId == R.drawable.abc_switch_thumb_material) {
            int[][] stateSets = new int[3][];
            int[] colors = new int[3];
            ColorStateList thumbColors = ThemeUtils.getThemeAttrColorStateList(context, R.attr.colorSwitchThumbNormal);
            // When the theme gives no list, or a list with a single colour, the disabled colour is
            // derived from the attribute. Otherwise the theme's own list supplies both the
            // disabled and the default colour.
            if (thumbColors == null || !thumbColors.isStateful()) {
                stateSets[0] = DISABLED_STATE_SET;
                colors[0] = ThemeUtils.getDisabledThemeAttrColor(context, R.attr.colorSwitchThumbNormal);
                stateSets[1] = CHECKED_STATE_SET;
                colors[1] = ThemeUtils.getThemeAttrColor(context, R.attr.colorControlActivated);
                stateSets[2] = EMPTY_STATE_SET;
                colors[2] = ThemeUtils.getThemeAttrColor(context, R.attr.colorSwitchThumbNormal);
            } else {
                stateSets[0] = DISABLED_STATE_SET;
                // The 0 is what getColorForState returns if no spec in the theme list matches the
                // disabled state.
                colors[0] = thumbColors.getColorForState(stateSets[0], 0);
                stateSets[1] = CHECKED_STATE_SET;
                // The checked thumb takes colorControlActivated in both branches.
                colors[1] = ThemeUtils.getThemeAttrColor(context, R.attr.colorControlActivated);
                stateSets[2] = EMPTY_STATE_SET;
                colors[2] = thumbColors.getDefaultColor();
            }
            return new ColorStateList(stateSets, colors);
        }
        if (resId == R.drawable.abc_btn_default_mtrl_shape) {
            return createButtonTintList(context, ThemeUtils.getThemeAttrColor(context, R.attr.colorButtonNormal));
        }
        if (resId == R.drawable.abc_btn_borderless_material) {
            return createButtonTintList(context, 0);
        }
        if (resId == R.drawable.abc_btn_colored_material) {
            return createButtonTintList(context, ThemeUtils.getThemeAttrColor(context, R.attr.colorAccent));
        }
        if (resId == R.drawable.abc_spinner_mtrl_am_alpha || resId == R.drawable.abc_spinner_textfield_background_material) {
            return DiffHelper.getColorStateList(context, R.color.abc_tint_spinner);
        }
        // The object fields hold drawable id arrays when used as a tint lookup
        if (containsState((int[]) this.fragment, resId)) {
            return ThemeUtils.getThemeAttrColorStateList(context, R.attr.colorControlNormal);
        }
        if (containsState((int[]) this.recyclerView, resId)) {
            return DiffHelper.getColorStateList(context, R.color.abc_tint_default);
        }
        if (containsState((int[]) this.users, resId)) {
            return DiffHelper.getColorStateList(context, R.color.abc_tint_btn_checkable);
        }
        if (resId == R.drawable.abc_seekbar_thumb_material) {
            return DiffHelper.getColorStateList(context, R.color.abc_tint_seek_thumb);
        }
        return null;
    }
}
