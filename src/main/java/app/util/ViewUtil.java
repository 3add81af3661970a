/*
 * Static helpers that find child views by id, under a root view or an activity, and read, write,
 * show, hide, enable or disable them. The spinner helpers build an ArrayAdapter over enum
 * constants, a set, an array or a list, install it, and preselect a default. The matching getters
 * return the selected item only when it has the expected type, and null otherwise. Toasts are
 * built on the application-wide context held by PantheonRAApplication and shown through
 * showToastSafely. Number parsing and decimal display share the static decimalFormat, so settings
 * one call changes on it stay in effect for later calls.
 */
package app.util;

import androidx.appcompat.app.AppCompatActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.entity.Entity;
import eu.ralsaren.pantheonra.monitor.Log;

import app.enums.FiscalDevice;
import app.fiscal2.MoneyAmount;
import app.navigation.BaseHelpActivity;
import app.print.PrinterSession;
import prirazo.CrashReporter;
import licensing.SecurityArea;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

import si.a1.blagajna.R;

/**
 * Every member is static, so the class is used directly and never instantiated.
 */
public abstract class ViewUtil {

	/**
	 * The separators are fixed to '.' for decimals and ',' for grouping, independent of the device
	 * locale's symbols. getDecimal, getDecimalOrThrow and setDecimalText all use this one instance
	 * and change its parse and fraction-digit settings in place.
	 */
	public static final DecimalFormat decimalFormat;
	static {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        symbols.setGroupingSeparator(',');

        // The number pattern still comes from the default locale; only the two separator symbols
        // set above replace the locale's own.
        decimalFormat = new DecimalFormat();
        decimalFormat.setDecimalFormatSymbols(symbols);
    }

    private static final AtomicInteger nextReferenceId = new AtomicInteger(1);

    /**
     * Returns true only when a non-null area is granted by PrinterSession.hasPermission2.
     * Otherwise it toasts the area's own messageResId, or the generic denial text when the area is
     * null, and returns false. The current screen stays open, unlike with handlePermissionResult.
     */
    public static boolean checkPermission(SecurityArea p) {
        if (p != null) {
            if (PrinterSession.hasPermission2(p)) {
                return true;
            } else {
                ViewUtil.showShortToastResourceId(p.messageResId);
                return false;
            }
        } else {
            ViewUtil.showShortToastResourceId(R.string.toast_permission_denied);
            return false;
        }
    }

    /**
     * values is expected to be an enum class; its constants, in declaration order, become the
     * items. A null parent or context does nothing, and a missing spinner is reported to
     * CrashReporter instead of throwing.
     */
    public static void populateEnumSpinner(View parent, int spinnerId, Context activity,
                                                 Class values,
                                                 Enum defaultValue) {
        if (parent != null && activity != null) {
            Spinner spinner = parent.findViewById(spinnerId);
            if (spinner == null) {
                CrashReporter.reportException(null, "Netko ja zatra\u017eio krivi resurs");
                return;
            }
            ArrayAdapter<Enum> adapter = new ArrayAdapter<Enum>(
                    activity,
                    android.R.layout.simple_spinner_item,
                    (Enum[]) values.getEnumConstants());
            adapter.setDropDownViewResource(
                    android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            if (defaultValue != null) {
                // getPosition finds the default by equals, and false means the selection jumps
                // without animation.
                spinner.setSelection(adapter.getPosition(defaultValue), false);
            }
        }
    }

    /**
     * Always fills the R.id.printer_type spinner. The set is copied into a list, so the item order
     * is the set's iteration order, which a HashSet does not fix.
     */
    public static void populatePrinterSpinner(View parent, FragmentActivity activity,
                                                HashSet values,
                                                FiscalDevice defaultValue) {
        if (parent != null && activity != null) {
            Spinner spinner = (Spinner) parent.findViewById(R.id.printer_type);
            if (spinner == null) {
                CrashReporter.reportException(null, "Netko ja zatra\u017eio krivi resurs");
                return;
            }
            ArrayAdapter<FiscalDevice> adapter = new ArrayAdapter<FiscalDevice>(
                    activity,
                    android.R.layout.simple_spinner_item,
                    new ArrayList<FiscalDevice>(values)
            );
            adapter.setDropDownViewResource(
                    android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            if (defaultValue != null) {
                spinner.setSelection(adapter.getPosition(defaultValue), false);
            }
        }
    }

    /**
     * Each item is shown through its toString in the platform spinner layouts.
     */
    public static void populateObjectSpinner(View parent, int spinnerId, Context activity,
                                             Object[] values,
                                             Object defaultValue) {
        if (parent != null && activity != null) {
            Spinner spinner = parent.findViewById(spinnerId);
            if (spinner == null) {
                CrashReporter.reportException(null, "Netko ja zatra\u017eio krivi resurs");
                return;
            }
            ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(
                    activity,
                    android.R.layout.simple_spinner_item,
                    values);
            adapter.setDropDownViewResource(
                    android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            if (defaultValue != null) {
                spinner.setSelection(adapter.getPosition(defaultValue), false);
            }
        }
    }

    /**
     * Takes a list and a FragmentActivity, but otherwise follows the same steps as
     * populateObjectSpinner.
     */
    public static void populateListSpinner(View parent, int spinnerId, FragmentActivity activity,
                                           ArrayList values,
                                           Object defaultValue) {
        if (parent != null && activity != null) {
            Spinner spinner = parent.findViewById(spinnerId);
            if (spinner == null) {
                CrashReporter.reportException(null, "Netko ja zatra\u017eio krivi resurs");
                return;
            }
            ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(
                    activity,
                    android.R.layout.simple_spinner_item,
                    values);
            adapter.setDropDownViewResource(
                    android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            if (defaultValue != null) {
                spinner.setSelection(adapter.getPosition(defaultValue), false);
            }
        }
    }

    /**
     * Looks up the spinner in the activity's own layout and uses the app's smaller item layout for
     * the closed spinner, while the drop-down keeps the platform layout. activity must be
     * non-null.
     */
    public static void populateEnumSpinnerOnActivity(BaseHelpActivity activity,
                                                   int spinnerId, Class values,
                                                   Enum defaultValue) {
        Spinner spinner = activity.findViewById(spinnerId);
        if (spinner == null) {
            CrashReporter.reportException(null, "Netko ja zatra\u017eio krivi resurs");
            return;
        }
        ArrayAdapter<Enum> adapter = new ArrayAdapter<Enum>(
                activity,
                R.layout.simple_spinner_item_small,
                (Enum[]) values.getEnumConstants());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(adapter.getPosition(defaultValue), false);
    }

    /**
     * The found view is cast to TextView, so the id must name a TextView or a subclass such as
     * EditText or Button. A missing id is ignored.
     */
    public static void setActivityText(Activity activity, int viewId, String text) {
        if (activity != null) {
            View view = activity.findViewById(viewId);
            if (view != null) {
                TextView textView = (TextView) view;
                textView.setText(text);
            }
        }
    }

    /**
     * Checks instanceof before casting, so an id that names a non-text view is skipped rather than
     * failing.
     */
    public static void setViewText(View parentView, final int viewId, String text) {
        if (parentView != null) {
            View view = parentView.findViewById(viewId);
            if (view != null && view instanceof TextView) {
                ((TextView) view).setText(text);
            }
        }
    }

    /**
     * Sets the text of a view if the text is non-null, otherwise does nothing.
     */
    public static void setViewTextIfPresent(View parentView, final int viewId, String text) {
        // An empty string still overwrites the current text; only null leaves it unchanged.
        if (parentView != null && text != null) {
            View view = parentView.findViewById(viewId);
            if (view != null && view instanceof TextView) {
                ((TextView) view).setText(text);
            }
        }
    }

    /**
     * visibilityConstant is passed straight to setVisibility, so it should be View.VISIBLE,
     * INVISIBLE or GONE.
     */
    public static void setActivityVisibility(Activity activity, int viewId, int visibilityConstant) {
        if (activity != null) {
            View view = activity.findViewById(viewId);
            if (view != null) {
                view.setVisibility(visibilityConstant);
            }
        }
    }

    public static void setViewVisibility(View parentView, final int viewId, int visibilityConstant) {
        if (parentView != null) {
            View view = parentView.findViewById(viewId);
            if (view != null) {
                view.setVisibility(visibilityConstant);
            }
        }
    }

    /**
     * false maps to GONE rather than INVISIBLE, so the hidden view also gives up its space in the
     * layout.
     */
    public static void setViewVisible(View parentView, final int viewId, boolean visible) {
        int visibilityConstant = visible ? View.VISIBLE : View.GONE;
        setViewVisibility(parentView, viewId, visibilityConstant);
    }

    /**
     * Uses the application context rather than an activity, so callers without a Context can show
     * messages. While that static is null, the toast is dropped silently.
     */
    public static void showShortToast(int messageResourceId) {
        Context context = PantheonRAApplication.application;
        if (context != null) {
            Toast t = Toast.makeText(context, messageResourceId, Toast.LENGTH_SHORT);
            showToastSafely(t);
        }
    }

    public static void showShortToastText(CharSequence messageText) {
        Context context = PantheonRAApplication.application;
        if (context != null) {
            Toast t = Toast.makeText(context, messageText, Toast.LENGTH_SHORT);
            showToastSafely(t);
        }
    }

    public static void showShortToastResource(int messageResourceId) {
        Context context = PantheonRAApplication.application;
        if (context != null) {
            Toast t = Toast.makeText(context, messageResourceId, Toast.LENGTH_SHORT);
            showToastSafely(t);
        }
    }

    /**
     * The arguments fill the resource's placeholders through Context.getString; for example, a
     * resource "%1$d items" with argument 3 shows "3 items".
     */
    public static void showFormattedToast(int formattedMessageResourceId, Object... formatArguments) {
        Context context = PantheonRAApplication.application;
        if (context != null) {
            Toast t = Toast.makeText(context,context.getString(formattedMessageResourceId, formatArguments), Toast.LENGTH_SHORT);
            showToastSafely(t);
        }
    }

    public static void showShortToastMessage(CharSequence messageText) {
        Context context = PantheonRAApplication.application;
        if (context != null) {
            Toast t = Toast.makeText(context, messageText, Toast.LENGTH_SHORT);
            showToastSafely(t);
        }
    }

    /**
     * LENGTH_LONG counterpart of showShortToast; the long text and resource variants below differ
     * from their short versions only in duration.
     */
    public static void showLongToast(int messageResourceId) {
        Context context = PantheonRAApplication.application;
        if (context != null) {
            Toast t = Toast.makeText(context, messageResourceId, Toast.LENGTH_LONG);
            showToastSafely(t);
        }
    }

    public static void showLongToastText(CharSequence messageText) {
        Context context = PantheonRAApplication.application;
        if (context != null) {
            Toast t = Toast.makeText(context, messageText, Toast.LENGTH_LONG);
            showToastSafely(t);
        }
    }

    public static void showLongToastResource(int messageResourceId) {
        Context context = PantheonRAApplication.application;
        if (context != null) {
            Toast t = Toast.makeText(context, messageResourceId, Toast.LENGTH_LONG);
            showToastSafely(t);
        }
    }

    public static void showLongToastMessage(CharSequence messageText) {
        Context context = PantheonRAApplication.application;
        if (context != null) {
            Toast t = Toast.makeText(context, messageText, Toast.LENGTH_LONG);
            showToastSafely(t);
        }
    }

    /**
     * Behaves the same as showShortToast; checkPermission and handlePermissionResult use this
     * method for their denial messages.
     */
    public static void showShortToastResourceId(int messageResourceId) {
        Context context = PantheonRAApplication.application;
        if (context != null) {
            Toast t = Toast.makeText(context, messageResourceId, Toast.LENGTH_SHORT);
            showToastSafely(t);
        }
    }

    // Disables the view and its children, descending at most 10 levels deep.
    public static void disableViewTree(View v, int recursionCount ) {
        // recursionCount is the depth already descended. Starting at 0 disables the root and nine
        // levels below it: a group reached with recursionCount 9 is disabled, but its children are
        // not. Views are only ever disabled here, never re-enabled.
        if (v != null) {
            v.setEnabled(false);
            if (v instanceof ViewGroup && recursionCount+1 < 10) {
                ViewGroup viewGroup = (ViewGroup) v;
                for (int i=0; i<viewGroup.getChildCount(); i++) {
                    disableViewTree(viewGroup.getChildAt(i), recursionCount+1);
                }
            }
        }
    }

    /**
     * Makes the same decision as checkPermission, but on denial it also finishes the activity, so
     * a screen that needs the permission closes at once. activity must be non-null whenever access
     * is denied.
     */
    public static void handlePermissionResult(SecurityArea p, AppCompatActivity activity) {
        if (p != null) {
            if (PrinterSession.hasPermission2(p)) {
                return;
            } else {
                ViewUtil.showShortToastResourceId(p.messageResId);
                activity.finish();
            }
        } else {
            ViewUtil.showShortToastResourceId(R.string.toast_permission_denied);
            activity.finish();
        }
    }

    /**
     * Adds Save with item id 2 and order 5, and Cancel with id 3 and order 4, so Cancel sorts
     * before Save. Menu handlers tell the two apart by these raw ids.
     */
    public static void addSaveCancelMenu(Menu menu) {
        MenuItem saveMenu = menu.add(Menu.NONE, 2, 5, R.string.menu_save);
        saveMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        saveMenu.setIcon(android.R.drawable.ic_menu_save);
        MenuItem cancelMenu = menu.add(Menu.NONE, 3, 4, R.string.menu_cancel);
        cancelMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        cancelMenu.setIcon(android.R.drawable.ic_menu_revert);
    }

    /**
     * First tries MoneyAmount's own string parsing. If that throws NumberFormatException, the text
     * is parsed with the shared decimalFormat and its fixed separators. Returns null for a null
     * parent or empty text. viewId must resolve to a TextView, because getViewText casts the found
     * view directly.
     */
    public static MoneyAmount getDecimal(View parentView, int viewId) {
        MoneyAmount result = null;
        if (parentView != null) {
            String value = getViewText(parentView, viewId);
            if (!TextUtils.isEmpty(value)) {
                try {
                    result = new MoneyAmount(value);
                } catch(NumberFormatException e) {
                    DecimalFormat format = decimalFormat;
                    // BigDecimal mode makes parse return a BigDecimal, which the cast below needs.
                    // The flag stays set on the shared instance.
                    format.setParseBigDecimal(true);
                    try {
                        Log.log(3, "Formating BDecimal", "Defuault parse value: " + new MoneyAmount((BigDecimal) format.parse(value)));
                        return new MoneyAmount((BigDecimal) format.parse(value));
                    } catch (ParseException pe2) {
                        Log.log(3, "Formating BDecimal", "Error parse value: " + new MoneyAmount(value) + " before was null");
                        return new MoneyAmount(value);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Uses the same two-stage parse as getDecimal, but text that the format also rejects is passed
     * to the caller as a ParseException.
     */
    public static MoneyAmount getDecimalOrThrow(View parentView, int viewId) throws ParseException {
        MoneyAmount result = null;
        if (parentView != null) {
            String value = getViewText(parentView, viewId);
            if (!TextUtils.isEmpty(value)) {
                try {
                    result = new MoneyAmount(value);
                } catch (NumberFormatException e) {
                    DecimalFormat format = decimalFormat;
                    format.setParseBigDecimal(true);
                    result = new MoneyAmount((BigDecimal) format.parse(value));
                }
            }
        }
        return result;
    }


    /**
     * True only when the view exists, is a CompoundButton such as a CheckBox, Switch or
     * RadioButton, and is checked; every other case gives false.
     */
    public static boolean isActivityChecked(Activity activity, int viewId) {
        if (activity != null) {
            View view = activity.findViewById(viewId);
            if (view instanceof CompoundButton) {
                CompoundButton checkBox = (CompoundButton) view;
                if (checkBox.isChecked()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Root-view counterpart of isActivityChecked, with the same rules.
     */
    public static boolean isViewChecked(View parentView, int viewId) {
        if (parentView != null) {
            View view = parentView.findViewById(viewId);
            if (view instanceof CompoundButton) {
                CompoundButton checkBox = (CompoundButton) view;
                if (checkBox.isChecked()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Accepts only a plain integer string within Long range, such as "42" or "-7". Text like "4.0"
     * or "1,000", a value above Long.MAX_VALUE, or empty text gives null.
     */
    public static Long getLongValue(View parentView, int viewId) {
        Long result = null;
        if (parentView != null) {
            String value = getViewText(parentView, viewId);
            if (!TextUtils.isEmpty(value)) {
                try {
                    result = Long.valueOf(value);
                } catch (NumberFormatException e) {
                    result = null;
                }
            }
        }
        return result;
    }

    /**
     * The selected item's class must equal type exactly, so a subclass instance does not match.
     * type must be an Entity subclass for the id to be read. Any other case returns null.
     */
    public static Long getEntityId(View parentView, int viewId, Class type) {
        Long result = null;
        if (parentView != null) {
            Spinner spinner = (Spinner) parentView.findViewById(viewId);
            if (spinner == null) {
                CrashReporter.reportException(null, "Netko ja zatra\u017eio krivi resurs");
                return result;
            }
            Object selectedItem = spinner.getSelectedItem();
            if (selectedItem != null && selectedItem.getClass().equals(type)) {
                result = ((Entity) type.cast(selectedItem)).id;
            }
        }
        return result;
    }

    /**
     * Activity counterpart of getViewSelectedEnum; activity must be non-null.
     */
    public static Enum getActivitySelectedEnum(Activity activity, int viewId, Class type) {
        Enum result = null;
        Spinner spinner = (Spinner) activity.findViewById(viewId);
        if (spinner == null) {
            CrashReporter.reportException(null, "Netko ja zatra\u017eio krivi resurs");
            return result;
        }
        Object selectedItem = spinner.getSelectedItem();
        if (selectedItem != null && selectedItem.getClass().equals(type)) {
            result = (Enum) type.cast(selectedItem);
        }
        return result;
    }

    /**
     * Because getClass is compared exactly, an enum constant with its own body, whose class is an
     * anonymous subclass, does not match type and yields null.
     */
    public static Enum getViewSelectedEnum(View parentView, int viewId, Class type) {
        Enum result = null;
        if (parentView != null) {
            Spinner spinner = (Spinner) parentView.findViewById(viewId);
            if (spinner == null) {
                CrashReporter.reportException(null, "Netko ja zatra\u017eio krivi resurs");
                return result;
            }
            Object selectedItem = spinner.getSelectedItem();
            if (selectedItem != null && selectedItem.getClass().equals(type)) {
                result = (Enum) type.cast(selectedItem);
            }
        }
        return result;
    }

    /**
     * Uses isInstance, unlike the enum getters, so any FiscalDevice selection matches; other item
     * types yield null.
     */
    public static Object getSelectedPrinterType(View parentView) {
        Object result = null;
        if (parentView != null) {
            Spinner spinner = (Spinner) parentView.findViewById(R.id.printer_type);
            if (spinner == null) {
                CrashReporter.reportException(null, "Netko ja zatra\u017eio krivi resurs");
                return result;
            }
            Object selectedItem = spinner.getSelectedItem();
            if (selectedItem != null && FiscalDevice.class.isInstance(selectedItem)) {
                result = FiscalDevice.class.cast(selectedItem);
            }
        }
        return result;
    }

    /**
     * Empty text comes back as null rather than "", so callers only need to test for null. viewId
     * must name a TextView, because the found view is cast directly.
     */
    public static String getActivityText(Activity parentView, int viewId) {
        String result = null;
        if (parentView != null) {
            View view = parentView.findViewById(viewId);
            String value = ((TextView) view).getText().toString();
            if (!TextUtils.isEmpty(value)) {
                result = value;
            }
        }
        return result;
    }

    /**
     * Root-view counterpart of getActivityText; getDecimal, getDecimalOrThrow and getLongValue
     * read their input through it.
     */
    public static String getViewText(View parentView, int viewId) {
        String result = null;
        if (parentView != null) {
            View view = parentView.findViewById(viewId);
            String value = ((TextView) view).getText().toString();
            if (!TextUtils.isEmpty(value)) {
                result = value;
            }
        }
        return result;
    }

    /**
     * MaskingTransformation changes only how the text is displayed; getText still returns the
     * stored value.
     */
    public static void maskText(View parentView, int viewId) {
        if (parentView != null) {
            TextView view = parentView.findViewById(viewId);
            if (view != null) {
                view.setTransformationMethod(new MaskingTransformation());
            }
        }
    }

    /**
     * A null transformation shows the stored text as it is, which undoes maskText.
     */
    public static void unmaskText(View parentView, int viewId) {
        if (parentView != null) {
            TextView view = parentView.findViewById(viewId);
            if (view != null) {
                view.setTransformationMethod(null);
            }
        }
    }

    /**
     * BadTokenException, raised when the toast window cannot be added, is caught and logged as a
     * warning so the caller keeps running. Other exceptions propagate.
     */
    public static void showToastSafely(Toast t) {
        try {
            t.show();
        } catch (WindowManager.BadTokenException e) {
            Log.warnWithException("ViewUtil", "Toast not shown: invalid window token", e);
        }
    }

    /**
     * Formats with 0 to 4 fraction digits and the fixed separators; for example, 2.5 shows "2.5"
     * and 2.123456 rounds to "2.1235". null clears the field. The fraction-digit limits stay set
     * on decimalFormat for later users.
     */
    public static void setDecimalText(View parentView, int viewId, MoneyAmount decimal) {
        if (parentView == null) return;

        DecimalFormat format = decimalFormat;
        format.setMinimumFractionDigits(0);
        format.setMaximumFractionDigits(4);
        TextView view = parentView.findViewById(viewId);
        view.setText(decimal != null ? format.format(decimal) : "");
    }

    /**
     * Formatting is delegated to FormatUtils.formatMoney, so the text can differ from what
     * setDecimalText shows. null clears the field.
     */
    public static void setMoneyText(View parentView, int viewId, MoneyAmount money) {
        if (parentView == null) return;

        TextView view = parentView.findViewById(viewId);
        view.setText(money != null ? FormatUtils.formatMoney(money) : "");
    }

    /**
     * Views that are missing or are not a CompoundButton are ignored. When the state changes,
     * setChecked fires any attached OnCheckedChangeListener.
     */
    public static void setCheckedState(View parentView, int checkBoxId, boolean isChecked) {
        if (parentView != null) {
            View view = parentView.findViewById(checkBoxId);
            if (view instanceof CompoundButton) {
                CompoundButton checkBox = (CompoundButton) view;
                checkBox.setChecked(isChecked);
            }
        }
    }

    /**
     * Colours the positive and negative buttons with one colour resource. getButton returns null
     * before the dialog is shown, so this should run after show(); each null button is skipped.
     */
    public static void tintDialogButtons(AlertDialog dialog, Context context, int linkColorId) {
        if (context == null) return;
        int linkColor = context.getColor(linkColorId);
        TextView ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (ok != null) {
            ok.setTextColor(linkColor);
        }
        TextView cancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (cancel != null) {
            cancel.setTextColor(linkColor);
        }
    }

    /**
     * viewId must exist under the root. Only that view's own enabled flag changes, not its
     * children's, unlike disableViewTree.
     */
    public static void setViewEnabled(View parentView, int viewId, boolean isEnabled) {
        if (parentView == null) return;
        View v = parentView.findViewById(viewId);
        v.setEnabled(isEnabled);
    }

    /**
     * null clears the text; otherwise the number's decimal form is shown, for example 42L as "42".
     */
    public static void setLongText(View parentView, int viewId, Long value) {
        if (parentView == null) return;
        TextView view = parentView.findViewById(viewId);
        view.setText(value == null ? null : value.toString());
    }

    /**
     * progress is unboxed, so it must be non-null. SeekBar clamps the value into its own range.
     */
    public static void setSeekBarProgress(View parentView, int viewId, Integer progress) {
        if (parentView == null) return;
        SeekBar view = parentView.findViewById(viewId);
        view.setProgress(progress);
    }
}
