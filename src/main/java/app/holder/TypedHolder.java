/*
 * Bundles many unrelated callbacks behind one class: the final kind picks what onResult,
 * onSelected and toString do, and payload carries the object each branch casts and acts on. A
 * holder must therefore be built with the payload type its kind and callbacks expect, or the cast
 * throws ClassCastException. Static factories build special holders: createRegistry fills a
 * DelayedAction for openMatchingDevices, and parseErrorBytes turns the first byte of a reply into
 * a set of ErrorCode values. The Bundle getters read keyed values from a Bundle payload, and the
 * scanner, terminal and dialog callbacks pass events on to the fragment, activity, task or dialog
 * held in payload. Several listener methods have empty bodies and drop their events.
 */
package app.holder;


import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ContentInfo;
import android.util.Pair;
import android.view.ViewGroup;




import com.dorvovan.oaf.apiv3.device.scanner.OnScannerListener;


import com.canhub.cropper.CropImageView.CropResult;

import app.dialog.NoteDialogFragment;
import app.dialog.PasswordDialogFragment;
import app.dialog.TextInputDialog;
import app.dialog.YesNoDialogListener;

import app.document.scan.DocumentScanFragment;

import app.holder.ErrorReporter;

import eu.ralsaren.pantheonra.entity.DocumentItem;
import eu.ralsaren.pantheonra.entity.DocumentItemLink;
import eu.ralsaren.pantheonra.entity.Entity;
import eu.ralsaren.pantheonra.util.BarcodeScannerStarter;
import eu.ralsaren.pantheonra.view.imageChooser.ImageChooserActivity;


import errorcodes.ErrorCode;


import terminal.ConfirmationMessage;
import terminal.ReversalMessage;
import terminal.ResponseListener;
import terminal.TransactionResponse;

import app.asynctask.ResultCallback;
import app.fiscal3.CloudUtil;
import app.ui.ValueCallback;


import app.tasks.StornoTask;

import app.receiver.DispatchTask;

import app.syratra.BillingUtils;
import app.syratra.CursorUtils;
import app.syratra.SyraTraHelper;
import app.syratra.FiscalUtils;

import app.util.AppUtils;
import app.util.ScannerToastRunnable;


import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;

/**
 * Shared callback implementation; {@code kind} selects the behaviour and
 * {@code payload} holds the object the callback works on.
 */
public class TypedHolder implements ResultCallback, ValueCallback, com.obrinia.exksoap2.mtom.AttachmentDestinationManager,
        OnScannerListener, ResponseListener {

    /**
     * Fixed at construction; selects the branch in onResult, onSelected and toString, so one
     * holder keeps one behaviour for life.
     */
    public final int kind;
    /**
     * Mutable and untyped; each method casts it to the type it needs, so its runtime type must
     * match every method called on this holder.
     */
    public Object payload;

    /**
     * Stores the target object together with the kind that decides how callbacks treat it.
     */
    public TypedHolder(Object obj, int kind1) {
        this.kind = kind1;
        payload = obj;
    }

    /**
     * Ignores flag and leaves payload null; callers such as parseErrorBytes assign payload
     * afterwards.
     */
    public TypedHolder(int kind1, boolean flag) {
        this.kind = kind1;
    }

    // Wraps a platform ContentInfo

    // Wraps a platform ContentInfo.Builder

    public static TypedHolder createRegistry() {
        // The registry payload is what openMatchingDevices casts to DelayedAction and looks up, so
        // use that method with holders made here; the holder gets kind 19.
        DelayedAction registry = new DelayedAction(1);
        registry.addDriver(CursorUtils.class);
        registry.addDriver(FiscalUtils.class);
        registry.addDriver(SyraTraHelper.class);
        registry.addDriver(BillingUtils.class);
        return new TypedHolder(registry, 19);
    }

    /**
     * Requires at least one byte: an empty array makes bytes[0] throw
     * ArrayIndexOutOfBoundsException. Only bytes[0] is read, and the result holds at most one
     * code; a byte matching no case leaves the set empty rather than failing.
     */
    public static TypedHolder parseErrorBytes(byte[] bytes) {
        // Built through the flag constructor, so payload starts null and is set to the result set
        // just below.
        TypedHolder holder = new TypedHolder(12, false);
        HashSet set = new HashSet();
        holder.payload = set;
        // Masking with 0xFF reads the byte as unsigned 0 to 255, so a byte of 0xDA (which Java
        // holds as -38) is tested as 218 and reaches ERROR_NO_PAPER in the innermost switch.
        switch (bytes[0] & 0xFF) {
            case 10:
                set.add(ErrorCode.ARTICLE_WITH_GIVEN_CODE_AND_BARCODE_ALREADY_EXIST);
                break;
            case 11:
                set.add(ErrorCode.GIVEN_ARTICLE_CODE_IS_NOT_VALID);
                break;
            case 12:
                set.add(ErrorCode.GIVEN_ARTICLE_PRICE_IS_NOT_VALID);
                break;
            case 13:
                set.add(ErrorCode.GIVEN_ARTICLE_DEPARTMENT_IS_NOT_VALID);
                break;
            case 14:
                set.add(ErrorCode.GIVEN_VAT_IS_NOT_VALID);
                break;
            case 15:
                set.add(ErrorCode.GIVEN_MEASURE_UNIT_IS_NOT_VALID);
                break;
            case 16:
                set.add(ErrorCode.GIVEN_CODE_OR_BARCODE_IS_NOT_VALID);
                break;
            case 17:
                set.add(ErrorCode.GIVEN_BARCODE_IS_NOT_VALID);
                break;
            case 18:
                set.add(ErrorCode.ARTICLE_DOES_NOT_EXIST);
                break;
            case 19:
                set.add(ErrorCode.ARTICLE_BASE_IS_FULL);
                break;
            case 20:
                set.add(ErrorCode.ARTICLE_DESCRIPTION_IS_EMPTY);
                break;
            case 21:
                set.add(ErrorCode.INADEQUATE_VALUE_UNIQUE_ERROR_WHEN_SENDING_DATA_TO_PRINTER);
                break;
            case 22:
                set.add(ErrorCode.INADEQUATE_VALUE_UNIQUE_ERROR_WHEN_READING_DATA_TO_PRINTER);
                break;
            case 23:
                set.add(ErrorCode.VALUE_IS_THE_SAME);
                break;
            case 24:
                set.add(ErrorCode.VALUE_IS_DELETED);
                break;
            case 25:
                set.add(ErrorCode.TEST_IS_SUCCESSFUL);
                break;
            case 26:
                set.add(ErrorCode.VALUE_IS_ALREADY_DEFINED);
                break;
            case 27:
                set.add(ErrorCode.CODE_EXISTS);
                break;
            case 28:
                set.add(ErrorCode.VALUE_CANNOT_BE_CHANGED);
                break;
            // Codes outside 10 to 28, 97 and 235 fall through a chain of nested switches, each
            // rereading the same byte and trying its own range: 31 to 39, 42 to 44, 65 to 69, 75
            // to 83, 99 to 104, then 217 to 230.
            default:
                switch (bytes[0] & 0xFF) {
                    case 31:
                        set.add(ErrorCode.FISCAL_BILL_STARTED);
                        break;
                    case 32:
                        set.add(ErrorCode.FISCAL_DAY_STARTED);
                        break;
                    case 33:
                        set.add(ErrorCode.INADEQUATE_VALUE_FOR_ARTICLE_SALE);
                        break;
                    case 34:
                        set.add(ErrorCode.FISCAL_BILL_MUST_BE_CLOSED);
                        break;
                    case 35:
                        set.add(ErrorCode.VAT_IS_NOT_DEFINED_ARTICLE_HAS_UNDEFINED_VAT_VALUE);
                        break;
                    case 36:
                        set.add(ErrorCode.FISCAL_VALUE_TOO_SMALL);
                        break;
                    case 37:
                        set.add(ErrorCode.FISCAL_VALUE_TOO_BIG);
                        break;
                    case 38:
                        set.add(ErrorCode.FISCAL_BILL_NOT_STARTED);
                        break;
                    case 39:
                        set.add(ErrorCode.DAILY_REPORT_MUST_BE_EXECUTED);
                        break;
                    default:
                        switch (bytes[0] & 0xFF) {
                            case 42:
                                set.add(ErrorCode.PICTURE_ALREADY_DEFINED);
                                break;
                            case 43:
                                set.add(ErrorCode.BASE_IS_EMPTY);
                                break;
                            case 44:
                                set.add(ErrorCode.DEVICE_IS_BUSY_PLEASE_TRY_LATER);
                                break;
                            default:
                                switch (bytes[0] & 0xFF) {
                                    case 65:
                                        set.add(ErrorCode.JOURNAL_PRINTER_HEAD_IS_RISEN);
                                        break;
                                    case 66:
                                        set.add(ErrorCode.NUMBER_OF_REMAINING_RESETS_CRITICAL);
                                        break;
                                    case 67:
                                        set.add(ErrorCode.NUMBER_OF_REMAINING_VAT_CHANGES_CRITICAL);
                                        break;
                                    case 68:
                                        set.add(ErrorCode.NUMBER_OF_REMAINING_DAILY_REPORTS_CRITICAL);
                                        break;
                                    case 69:
                                        set.add(ErrorCode.EXECUTE_TECHNICAL_INTERVENTION);
                                        break;
                                    default:
                                        switch (bytes[0] & 0xFF) {
                                            case 75:
                                                set.add(ErrorCode.JUMPER_IS_NOT_PRESENT);
                                                break;
                                            case 76:
                                                set.add(ErrorCode.TIME_CANNOT_BE_ADJUSTED);
                                                break;
                                            case 77:
                                                set.add(ErrorCode.WRONG_TIME);
                                                break;
                                            case 78:
                                                set.add(ErrorCode.JUMPER_IS_PRESENT);
                                                break;
                                            case 79:
                                                set.add(ErrorCode.CODE_ALREADY_EXISTS);
                                                break;
                                            case 80:
                                                set.add(ErrorCode.YOU_MUST_BE_LOGGED_IN);
                                                break;
                                            case 81:
                                                set.add(ErrorCode.YOU_DONT_HAVE_PERMISSIONS);
                                                break;
                                            case 82:
                                                set.add(ErrorCode.COMMAND_DOES_NOT_EXIST_1);
                                                break;
                                            case 83:
                                                set.add(ErrorCode.OPTION_IS_NOT_SUPPORTED);
                                                break;
                                            default:
                                                switch (bytes[0] & 0xFF) {
                                                    case 99:
                                                        set.add(ErrorCode.VOIDING_NOT_FINISHED);
                                                        break;
                                                    case 100:
                                                        set.add(ErrorCode.DEVICE_IS_BUSY);
                                                        break;
                                                    case 101:
                                                        set.add(ErrorCode.COMMAND_LENGTH_ERROR);
                                                        break;
                                                    case 102:
                                                        set.add(ErrorCode.COMMAND_DOES_NOT_EXIST_2);
                                                        break;
                                                    case 103:
                                                        set.add(ErrorCode.COMMAND_CANNOT_BE_EXECUTED);
                                                        break;
                                                    case 104:
                                                        set.add(ErrorCode.LAST_ARTICAL_IN_BASE);
                                                        break;
                                                    default:
                                                        switch (bytes[0] & 0xFF) {
                                                            case 217:
                                                                set.add(ErrorCode.THERMAL_PRINTER_OVERHEATED);
                                                                break;
                                                            case 218:
                                                                set.add(ErrorCode.ERROR_NO_PAPER);
                                                                break;
                                                            case 219:
                                                                set.add(ErrorCode.FISCAL_RECEIPT_PRINTER_HEAD_IS_RISEN);
                                                                break;
                                                            case 220:
                                                                set.add(ErrorCode.MEMORY_ERROR);
                                                                break;
                                                            case 221:
                                                                set.add(ErrorCode.FISCAL_MEMORY_FULL);
                                                                break;
                                                            case 222:
                                                                set.add(ErrorCode.FISCAL_MEMORY_ERROR);
                                                                break;
                                                            case 223:
                                                                set.add(ErrorCode.FISCAL_MEMORY_IS_FISCALIZED);
                                                                break;
                                                            case 224:
                                                                set.add(ErrorCode.FISCAL_MEMORY_PIB_ERROR);
                                                                break;
                                                            case 225:
                                                                set.add(ErrorCode.DISPLAY_ERROR);
                                                                break;
                                                            case 226:
                                                                set.add(ErrorCode.KEYBOARD_ERROR);
                                                                break;
                                                            case 227:
                                                                set.add(ErrorCode.GPRS_MODEM_ERROR);
                                                                break;
                                                            case 228:
                                                                set.add(ErrorCode.GPRS_MODEM_NOT_DETECTED);
                                                                break;
                                                            case 229:
                                                                set.add(ErrorCode.GPRS_MODEM_IS_BUSY);
                                                                break;
                                                            case 230:
                                                                set.add(ErrorCode.GPRS_MODEM_IS_WORKING);
                                                                break;
                                                        }
                                                }
                                        }
                                }
                        }
                }
                // Ends the outer default once the nested switches are done, whether or not any of
                // them matched.
                break;
            // 97 and 235 sit in the outer switch, so they never reach the nested chain; for
            // example 97 adds ERROR_IN_CASH_IN_OUT_FLOW straight away.
            case 97:
                set.add(ErrorCode.ERROR_IN_CASH_IN_OUT_FLOW);
                break;
            case 235:
                set.add(ErrorCode.RESET_MUST_BE_EXECUTED);
                break;
        }
        // The caller reads the result from payload as a HashSet; an unknown code yields an empty
        // set, not null.
        return holder;
    }

    /**
     * Payload must be a Bundle or null. Returns null both for a missing key and for a null
     * payload; a present key goes through Bundle.getString.
     */
    public String getString(String str) {
        Bundle bundle = (Bundle) payload;
        if (bundle == null || !bundle.containsKey(str)) {
            return null;
        }
        return bundle.getString(str);
    }

    /**
     * Boxes the value so a missing key comes back as null instead of Bundle.getLong's default of
     * 0. With key "id" stored as 5 the result is 5; with "id" absent it is null.
     */
    public Long getLong(String str) {
        Bundle bundle = (Bundle) payload;
        if (bundle == null || !bundle.containsKey(str)) {
            return null;
        }
        return Long.valueOf(bundle.getLong(str));
    }

    /**
     * Payload must be the DelayedAction from createRegistry. Each attached USB device is looked up
     * by its (vendorId, productId) pair, and devices with no class in the map are skipped. A
     * matching class is built through its public constructor taking a UsbDevice. No attached
     * devices gives an empty list. Any reflection failure is reported and the whole call returns
     * null, dropping drivers already built for earlier devices.
     */
    public ArrayList openMatchingDevices(UsbManager usbManager) {
        ArrayList arrayList = new ArrayList();
        Iterator<UsbDevice> it = usbManager.getDeviceList().values().iterator();
        while (it.hasNext()) {
            UsbDevice device = it.next();
            int vendorId = device.getVendorId();
            int productId = device.getProductId();
            DelayedAction table = (DelayedAction) this.payload;
            // Pair equality compares its parts with equals, so the freshly boxed Integers match
            // keys stored with the same ids.
            Class cls = (Class) table.map.get(Pair.create(Integer.valueOf(vendorId), Integer.valueOf(productId)));
            if (cls != null) {
                try {
                    // InvocationTargetException wraps any exception thrown inside the driver
                    // constructor, so constructor failures land in the catch below as well.
                    Object driver = cls.getConstructor(UsbDevice.class).newInstance(device);
                    Objects.requireNonNull(driver);
                    arrayList.add(driver);
                } catch (NoSuchMethodException | IllegalArgumentException | InstantiationException | IllegalAccessException
                        | InvocationTargetException e) {
                    ErrorReporter.report(e);
                    return null;
                }
            }
        }
        return arrayList;
    }

    /**
     * Kind 2 treats payload as a DocumentScanFragment and adds a scanned page to its document;
     * every other kind treats payload as an ImageChooserActivity and shows the cropped image. A
     * null result does nothing in both branches.
     */
    @Override
    public void onResult(Object obj) {
        switch (kind) {
            case 2:
                CropResult scanResult = (CropResult) obj;
                DocumentScanFragment documentScanFragment = (DocumentScanFragment) payload;
                ArrayList arrayList = documentScanFragment.items;
                if (scanResult != null) {
                    Uri scannedUri = scanResult.getUriContent();
                    if (scannedUri == null || scanResult.getError() != null) {
                        // Nothing was scanned: drop a document that has no items
                        if (arrayList.size() == 0) {
                            // Deletes the empty document with its dependents, clears the
                            // fragment's reference and closes the host activity, so no blank
                            // document is left.
                            documentScanFragment.document.deleteCascade();
                            documentScanFragment.document = null;
                            documentScanFragment.getActivity().finish();
                            break;
                        }
                    } else {
                        // The cropper copies every crop to one fixed file: each page moves to its own
                        // file, named by a new uid as a product's picture is.
                        java.io.File crop = new java.io.File(scanResult.getUriFilePath(documentScanFragment.getContext(), false));
                        java.io.File page = new java.io.File(crop.getParentFile(), app.util.FormatUtils.generateUid() + ".jpg");
                        crop.renameTo(page);
                        Entity newScannedDocument = DocumentItem.createNewScannedDocument(page.getPath());
                        // Links the new page to the fragment's document, then reloads the list
                        // from the database so items reflects the stored link order and not just
                        // an appended entry.
                        DocumentItemLink.createDocumentLink(documentScanFragment.document.id, newScannedDocument.id);
                        arrayList.clear();
                        arrayList.addAll(DocumentItem.queryAll(documentScanFragment.document.id.longValue()));
                        // Both conditions together mean exactly one item, so the options menu is
                        // rebuilt after the first page is added, the moment the document stops
                        // being empty.
                        if (arrayList.size() != 0 && arrayList.size() == 1) {
                            documentScanFragment.getActivity().invalidateOptionsMenu();
                        }
                        documentScanFragment.reloadItems();
                        // Returns directly so a successful page never falls into the
                        // empty-document cleanup.
                        return;
                    }
                }
                break;
            default:
                // A failed or empty crop leaves the chooser as it was.
                CropResult chooserResult = (CropResult) obj;
                ImageChooserActivity imageChooserActivity = (ImageChooserActivity) payload;
                if (chooserResult != null) {
                    Uri uri = chooserResult.getUriContent();
                    if (uri == null || chooserResult.getError() != null) {
                        break;
                    }
                    try {
                        // The thumbnail is requested with 1024 by 1024 bounds; loading happens
                        // before any field is set, so if it throws, the activity keeps its
                        // previous uri and path.
                        Bitmap loadThumbnail = AppUtils.loadThumbnail(imageChooserActivity, uri, 1024, 1024);
                        imageChooserActivity.imageUri = uri;
                        imageChooserActivity.cropPicturePath = chooserResult.getUriFilePath(imageChooserActivity.getApplicationContext(), false);
                        // The uri and crop path are stored even when no thumbnail loaded; the view
                        // and state switch to "state2" only when a bitmap was produced.
                        if (imageChooserActivity.imageUri != null && loadThumbnail != null) {
                            imageChooserActivity.imageView.setImageBitmap(loadThumbnail);
                            CloudUtil stateManager = imageChooserActivity.stateManager;
                            ViewGroup viewGroup = imageChooserActivity.stateContainer;
                            // Throws NullPointerException when no stateManager is set, even though
                            // showOnlyTag is static.
                            stateManager.getClass();
                            CloudUtil.showOnlyTag(viewGroup, "state2");
                            imageChooserActivity.state = "state2";
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * Payload must be a StornoTask; the message's payload goes straight to its status display.
     */
    @Override
    public void onConfirmation(ConfirmationMessage confirmationMessage) {
        ((StornoTask) payload).showStatus(confirmationMessage.payload);
    }

    /**
     * Ignores terminal initialisation results.
     */
    @Override
    public void onInitResult(int result) {
    }

    /**
     * Reports a reversal the same way as a confirmation, through the StornoTask's showStatus.
     */
    @Override
    public void onReversal(ReversalMessage reversalMessage) {
        ((StornoTask) payload).showStatus(reversalMessage.payload);
    }

    /**
     * Ignores scale readings.
     */
    public void onScale(int index, float value) {
    }

    /**
     * Payload must be a TypedHolder2 whose secondary is a BarcodeScannerStarter activity. Code 0
     * sends the scanned text to a DispatchTask of kind 21. A nonzero code shows a toast variant
     * instead: 0 for -3, 1 for -2001, 2 for any other code. runOnUiThread posts each task to that
     * activity's main thread, or runs it at once when already there.
     */
    @Override
    public void onScannerResult(int code, String str) {
        TypedHolder2 bridge = (TypedHolder2) payload;
        Activity activity = (BarcodeScannerStarter) bridge.secondary;
        if (code != 0) {
            if (code != -3) {
                if (code != -2001) {
                    activity.runOnUiThread(new ScannerToastRunnable(this, 2));
                    return;
                } else {
                    activity.runOnUiThread(new ScannerToastRunnable(this, 1));
                    return;
                }
            }
            activity.runOnUiThread(new ScannerToastRunnable(this, 0));
            return;
        }
        activity.runOnUiThread(new DispatchTask(21, this, str));
    }

    /**
     * Ignores transaction responses.
     */
    @Override
    public void onResponse(TransactionResponse transactionResponse) {
    }

    /**
     * Kind 4 handles a NoteDialogFragment, kind 5 a PasswordDialogFragment, any other kind a
     * TextInputDialog. Code 4 is the only one acted on: it tells the dialog's listener of a
     * negative answer, if one is set, then hides the keyboard and dismisses the dialog. Other
     * codes do nothing here.
     */
    @Override
    public void onSelected(int code) {
        switch (kind) {
            case 4:
                NoteDialogFragment noteDialogFragment = (NoteDialogFragment) payload;
                if (code == 4) {
                    YesNoDialogListener listener = noteDialogFragment.listener;
                    if (listener != null) {
                        listener.onNegative(noteDialogFragment);
                    }
                    NoteDialogFragment.hideKeyboardAndDismiss(noteDialogFragment);
                    break;
                }
                break;
            case 5:
                PasswordDialogFragment passwordDialogFragment = (PasswordDialogFragment) payload;
                if (code == 4) {
                    YesNoDialogListener listener2 = passwordDialogFragment.listener;
                    if (listener2 != null) {
                        listener2.onNegative(passwordDialogFragment);
                    }
                    PasswordDialogFragment.dismissAndHideKeyboard(passwordDialogFragment);
                    break;
                }
                break;
            default:
                TextInputDialog textInputDialog = (TextInputDialog) payload;
                if (code == 4) {
                    YesNoDialogListener listener3 = textInputDialog.listener;
                    if (listener3 != null) {
                        listener3.onNegative(textInputDialog);
                    }
                    TextInputDialog.hideKeyboardAndDismiss(textInputDialog);
                    break;
                }
                break;
        }
    }

    /**
     * Kind 24 holders carry a platform ContentInfo and print as "ContentInfoCompat{...}" around
     * that object's own string; other kinds fall back to Object.toString.
     */
    @Override
    public String toString() {
        switch (this.kind) {
            case 24:
                return "ContentInfoCompat{" + ((ContentInfo) this.payload) + "}";
            default:
                return super.toString();
        }
    }

    /**
     * Ignores state changes.
     */
    public void onStateChanged(int state) {
    }

    /**
     * Ignores position changes.
     */
    public void onPositionChanged(int position) {
    }

}
