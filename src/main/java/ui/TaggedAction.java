package ui;

import app.adapters.ContentComparator;
import app.asynctask.BackgroundWork;
import app.asynctask.ErrorCallback;
import commands.MoneyFormatter;
import diagnostics.Rollback;
import factory.ObjectFactory;
import helpers.ErrorHelper;
import json.JsonException;
import app.orders.ConfigurableListAdapter;
import app.payment.ui.PaymentTypeModel;
import app.receiver.FinishInvoiceViewModel;
import streams.ListMenuPresenter;
import streams.ProgressController;
import app.util.ViewUtil;
import views.AccessibilityHelper;
import views.ClickHandler;
import views.InsetsState;
import views.ReturnItem;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.profileinstaller.ProfileInstallReceiver;

import com.google.android.material.behavior.SwipeDismissBehavior;

import eu.ralsaren.pantheonra.entity.Entity;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoiceVetInsurance;
import eu.ralsaren.pantheonra.entity.PaymentType;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.view.register.CashRegisterActivity;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Objects;
import java.util.WeakHashMap;

import si.a1.blagajna.R;

/// Multi-purpose callback; the wrapped target and the kind decide which role is used.

public final class TaggedAction implements ClickHandler, ErrorCallback, BackgroundWork, ObjectFactory, ProgressController, Rollback, ContentComparator, MoneyFormatter {
    /**
     * What target holds depends on the role being used. Each method casts it to the type it needs,
     * so calling a method meant for another target type throws ClassCastException.
     */
    public Object target;
    public final int kind;

    public TaggedAction(Object l, int kind) {
        this.kind = kind;
        target = l;
    }

    /**
     * This leaves target null. Of these methods, only onDiagnostic and areItemsTheSame never read
     * it.
     */
    public TaggedAction(int kind) {
        this.kind = kind;
    }

    // Dismisses the target view of a SwipeDismissBehavior in its swipe direction
    @Override
    public boolean perform(View child) {
        SwipeDismissBehavior callback = (SwipeDismissBehavior) target;

        // The child is moved only when the behavior's check on it passes. Otherwise nothing
        // changes and false is returned.
        if (callback.r(child)) {
            WeakHashMap weakHashMap2 = AccessibilityHelper.viewMap;
            boolean isRtl = child.getLayoutDirection() == 1;
            int direction = callback.c;

            // Layout direction 1 is right-to-left. Direction 0 in RTL, or 1 in LTR, shifts left by
            // the width, and anything else shifts right. For example, width 300, direction 1 and
            // LTR give -300.
            child.offsetLeftAndRight((direction == 0 && isRtl) || (direction == 1 && !isRtl) ? -child.getWidth() : child.getWidth());
            child.setAlpha(0.0F);


            return true;
        }
        return false;
    }

    @Override
    public int readUInt16() throws ListMenuPresenter {
        // The first byte is the high byte, so the result is big-endian in the range 0 to 65535.
        // For example, bytes 0x12 and 0x34 give 0x1234, which is 4660.
        int first = this.readUInt8();
        int second = this.readUInt8();

        first = first << 8;

        first = first | second;

        return first;
    }

    @Override
    public ReturnItem onApplyWindowInsets(View v, ReturnItem newInsets) {
        CoordinatorLayout hierarchyHolder = (CoordinatorLayout) target;
        InsetsState windowInsets = newInsets.state;

        // Insets equal to the stored ones skip all work, including the layout request.
        if (!Objects.equals(hierarchyHolder.o, newInsets)) {
            hierarchyHolder.o = newInsets;

            boolean hasTopInset;
            int inset = newInsets.topInset();
            hasTopInset = inset > 0;
            hierarchyHolder.p = hasTopInset;
            {
                // Drawing is switched off only when there is neither a positive top inset nor a
                // background.
                hierarchyHolder.setWillNotDraw(!hasTopInset && hierarchyHolder.getBackground() == null);

                if (!windowInsets.isConsumed()) {
                    for (int i = 0, count = hierarchyHolder.getChildCount(); i < count; i++) {
                        View child = hierarchyHolder.getChildAt(i);
                        boolean doesFit;

                        {
                            WeakHashMap weakHashMap2 = AccessibilityHelper.viewMap;
                            doesFit = child.getFitsSystemWindows();
                        }
                        if (doesFit && ((ChildLayoutParams) child.getLayoutParams()).behavior != null && windowInsets.isConsumed()) {
                            break;
                        }
                    }
                }
            }

            hierarchyHolder.requestLayout();
        }
        return newInsets;
    }

    @Override
    public void onError(Exception ex) {
        CashRegisterActivity registerActivity = (CashRegisterActivity) target;

        registerActivity.initializing = false;
        Log.d("CashRegisterActivity", "Cash register invoice startup failed", ex);
        ViewUtil.showShortToastResource(R.string.toast_error_prefix);

        registerActivity.finish();
    }

    // Stream reader over an InputStream target
    @Override
    public short readUInt8() throws ListMenuPresenter {
        try {
            // InputStream.read returns 0 to 255, or -1 at end of stream. End of stream becomes
            // ListMenuPresenter, and an IOException is rethrown unchanged without being declared.
            int b = ((InputStream) target).read();
            if (b == -1) {
                throw new ListMenuPresenter();
            }

            return (short) b;
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void onDiagnostic() {
        android.util.Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }

    @Override
    public void onInstallResult(int diagnosticCode, Object data) {
        String tag = "";
        switch (diagnosticCode) {
            case 1:
                tag = "RESULT_INSTALL_SUCCESS";
                break;
            case 2:
                tag = "RESULT_ALREADY_INSTALLED";
                break;
            case 3:
                tag = "RESULT_UNSUPPORTED_ART_VERSION";
                break;
            case 4:
                tag = "RESULT_NOT_WRITABLE";
                break;
            case 5:
                tag = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                break;
            case 6:
                tag = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                break;
            case 7:
                tag = "RESULT_IO_EXCEPTION";
                break;
            case 8:
                tag = "RESULT_PARSE_EXCEPTION";
                break;
            case 10:
                tag = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                break;
            case 11:
                tag = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                break;
        }

        // codes 6 to 8 are failures and carry their cause
        if (diagnosticCode == 6 || diagnosticCode == 7 || diagnosticCode == 8) {
            // For codes 6 to 8, data must be a Throwable. Other codes ignore data, and unlisted
            // codes such as 9 log an empty tag.
            android.util.Log.e("ProfileInstaller", tag, (Throwable) data);
        } else {
            android.util.Log.d("ProfileInstaller", tag);
        }

        ((ProfileInstallReceiver) target).setResultCode(diagnosticCode);
    }

    // kind 6 calls a no-args constructor, any other kind creates an empty EnumSet
    @Override
    public Object construct() {
        switch (kind) {
            case 6: {
                Constructor constructor = (Constructor) target;
                Object instance;
                try {
                    // A constructor that throws is reported to ErrorHelper with its own cause, and
                    // null is returned. InstantiationException becomes a RuntimeException.
                    // IllegalAccessException is treated as impossible.
                    instance = constructor.newInstance();
                } catch (InstantiationException e) {
                    throw new RuntimeException("Failed to invoke " + constructor + " with no args", e);
                } catch (InvocationTargetException e) {
                    ErrorHelper.handle("Failed to invoke " + constructor + " with no args", e.getTargetException());
                    instance = null;
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
                return instance;
            }

            default: {
                Type type = (Type) target;

                if (!(type instanceof ParameterizedType)) {
                    throw new JsonException("Invalid EnumSet type: " + type.toString());
                }

                // The element type must be a concrete class. For example, EnumSet<Color> yields an
                // empty EnumSet of Color. A raw EnumSet, a wildcard or a type variable throws
                // JsonException.
                Type elementType = ((ParameterizedType) type).getActualTypeArguments()[0];

                if (!(elementType instanceof Class)) {
                    throw new JsonException("Invalid EnumSet type: " + type.toString());
                }
                Class elementClass = (Class) elementType;

                return EnumSet.noneOf(elementClass);
            }
        }
    }

    @Override
    public int read(byte[] b, int off) throws ListMenuPresenter {
        try {
            int total = 0;
            int cur = 0;
            // Here off is the byte count, and b is filled from index 0. Reading repeats until off
            // bytes arrive or the stream ends. A partial count is returned, and the exception is
            // thrown only when nothing was read before the end. An off of 0 returns 0.
            while (total < off) {
                cur = ((InputStream)target).read(b, total,  off - total);
                if (cur == -1) {
                    break;
                }
                total += cur;
            }
            if (total == 0 && cur == -1) {
                throw new ListMenuPresenter();
            }
            return total;
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public long skip(long n) {
        try {
            InputStream delegate = (InputStream)target;
            // A count of zero or less returns 0 without touching the stream.
            if (n <= 0) {
                return 0;
            }
            long toSkip = n;
            while (toSkip > 0) {
                long m = delegate.skip(toSkip);
                if (m > 0) {
                    toSkip -= m;
                } else {
                    // When skip makes no progress, one byte is read to tell the end of stream
                    // apart from a stalled skip. The result is the number actually skipped. For
                    // example, n = 10 on a stream with 4 bytes left returns 4.
                    if (delegate.read() == -1) {
                        break;
                    } else {
                        toSkip--;
                    }
                }
            }
            return n - toSkip;
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public boolean areItemsTheSame(Object oldItem, Object newItem) {
        PaymentTypeModel oldModel = (PaymentTypeModel)oldItem;
        PaymentType newModel = (PaymentType)newItem;

        // Identity depends on the id alone. The old item is a PaymentTypeModel and the new one a
        // PaymentType.
        return Objects.equals(oldModel.id, newModel.id);
    }

    @Override
    public boolean areContentsTheSame(Object oldItem, Object newItem) {
        PaymentTypeModel oldModel = (PaymentTypeModel)oldItem;
        PaymentType newModel = (PaymentType)newItem;
        HashSet selection = (HashSet)((ConfigurableListAdapter) target).selectionState;

        // The contents are equal only if the names match and the old selected flag agrees with
        // whether the new id is in the adapter's current selection.
        return Objects.equals(oldModel.name, newModel.name)
                && (oldModel.selected == selection.contains(newModel.id));
    }

    @Override
    public Object run() {
        FinishInvoiceViewModel invoiceViewModel = (FinishInvoiceViewModel) target;

        Invoice invoice = (Invoice) invoiceViewModel.invoice;
        // Saving happens only for an existing, editable invoice. The insurance is committed before
        // the invoice is passed on.
        if (invoice != null && invoice.isEditable()) {
            Entity insurance = (InvoiceVetInsurance) invoiceViewModel.insurance;

            if (insurance != null) {
                insurance.saveAndCommit();
            }

            com.bumptech.glide.d_2.i0(invoice);
        }

        // The result is always null.
        return null;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
