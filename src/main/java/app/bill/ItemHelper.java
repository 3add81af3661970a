/*
 * Bundles many unrelated callbacks in one class, with classId picking the behaviour of the methods
 * that switch on it: diff comparisons, profile-install logging and the collection built for Gson.
 * InvoiceItemAdapter passes ItemHelper(0) as its comparator, which pairs an old
 * InvoiceItemSnapshot with a new InvoiceItem. The other callbacks ignore classId; they return
 * fixed objects, delegate to a single library or app call, or do nothing. Instances share no state
 * beyond their own final classId.
 */
package app.bill;

import android.graphics.Bitmap;

import androidx.lifecycle.ViewModelFactory;
import androidx.lifecycle.SavedStateHandlesModel;
import androidx.lifecycle.BaseViewModel;

import app.adapters.ContentComparator;
import app.adapters.ItemComparator;
import app.asynctask.ErrorCallback;
import sections.ConfigSection;
import app.codec.CacheKey;
import app.checks.Checks;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.load.model.stream.UrlLoader;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.Downsampler;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.internal.ObjectConstructor;
import app.memory.DigestKeyFactory;
import app.memory.DiskCache;
import app.navigation.ItemAccessor;
import app.pool.PoolFactory;
import app.print.PrinterSession;
import androidx.profileinstaller.ProfileInstaller;
import app.util.CharMapper;
import app.util.ViewUtil;

import eu.ralsaren.pantheonra.cloud.types.DeviceLicenseInfo;
import eu.ralsaren.pantheonra.entity.CashDeposit;
import eu.ralsaren.pantheonra.entity.InvoiceItem;
import eu.ralsaren.pantheonra.entity.PaymentType;
import eu.ralsaren.pantheonra.entity.ProductCategory;
import eu.ralsaren.pantheonra.monitor.Log;

import java.io.File;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public final class ItemHelper implements ContentComparator, DiskCache, PoolFactory, ItemAccessor, ItemComparator, CharMapper, ModelLoaderFactory, ViewModelFactory, ErrorCallback, ProfileInstaller.DiagnosticsCallback, Downsampler.DecodeCallbacks, ObjectConstructor {
    // selects which of the shared behaviours this instance provides
    public final int classId;

    /**
     * classId is fixed here, so one instance keeps one behaviour for its lifetime; values not
     * handled by a switch fall to its default branch.
     */
    public ItemHelper(int classId) {
        this.classId = classId;
    }

    @Override
    public BaseViewModel create(Class cls) {
        // The requested class is ignored: a new empty view model is returned for any argument.
        return new SavedStateHandlesModel();
    }

    /**
     * Logs the exception with its stack trace at debug level, then shows its localized message as
     * a short toast.
     */
    @Override
    public void onError(Exception exc) {
        Log.d("FinishInvoiceViewModel", "Failed to persist invoice", exc);
        ViewUtil.showShortToastMessage(exc.getLocalizedMessage());
    }

    /**
     * Nothing is done after decoding; the pool and bitmap are left as they are.
     */
    @Override
    public void onDecodeComplete(BitmapPool bitmapPool, Bitmap bitmap) {
    }

    /**
     * Each character is mapped by PaymentType.getNextCode, with no state kept between calls.
     */
    @Override
    public String mapChar(char c) {
        return PaymentType.getNextCode(c);
    }

    /**
     * classId 15 discards diagnostics. Otherwise a known code is logged by its constant name at
     * debug level and an unknown one with an empty message; data is never read.
     */
    @Override
    public void onDiagnosticReceived(int code, Object data) {
        switch (this.classId) {
            case 15:
                break;
            default:
                String message = "";
                if (code == ProfileInstaller.DIAGNOSTIC_CURRENT_PROFILE_EXISTS) {
                    message = "DIAGNOSTIC_CURRENT_PROFILE_EXISTS";
                } else if (code == ProfileInstaller.DIAGNOSTIC_CURRENT_PROFILE_DOES_NOT_EXIST) {
                    message = "DIAGNOSTIC_CURRENT_PROFILE_DOES_NOT_EXIST";
                } else if (code == ProfileInstaller.DIAGNOSTIC_REF_PROFILE_EXISTS) {
                    message = "DIAGNOSTIC_REF_PROFILE_EXISTS";
                } else if (code == ProfileInstaller.DIAGNOSTIC_REF_PROFILE_DOES_NOT_EXIST) {
                    message = "DIAGNOSTIC_REF_PROFILE_DOES_NOT_EXIST";
                } else if (code == ProfileInstaller.DIAGNOSTIC_PROFILE_IS_COMPRESSED) {
                    message = "DIAGNOSTIC_PROFILE_IS_COMPRESSED";
                }
                android.util.Log.d("ProfileInstaller", message);
                break;
        }
    }

    /**
     * classId 15 discards results. Otherwise each known code is turned into its constant name, and
     * a code outside the ten listed logs an empty message.
     */
    @Override
    public void onResultReceived(int code, Object data) {
        switch (this.classId) {
            case 15:
                break;
            default:
                String message = "";
                if (code == ProfileInstaller.RESULT_INSTALL_SUCCESS) {
                    message = "RESULT_INSTALL_SUCCESS";
                } else if (code == ProfileInstaller.RESULT_ALREADY_INSTALLED) {
                    message = "RESULT_ALREADY_INSTALLED";
                } else if (code == ProfileInstaller.RESULT_UNSUPPORTED_ART_VERSION) {
                    message = "RESULT_UNSUPPORTED_ART_VERSION";
                } else if (code == ProfileInstaller.RESULT_NOT_WRITABLE) {
                    message = "RESULT_NOT_WRITABLE";
                } else if (code == ProfileInstaller.RESULT_DESIRED_FORMAT_UNSUPPORTED) {
                    message = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                } else if (code == ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND) {
                    message = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                } else if (code == ProfileInstaller.RESULT_IO_EXCEPTION) {
                    message = "RESULT_IO_EXCEPTION";
                } else if (code == ProfileInstaller.RESULT_PARSE_EXCEPTION) {
                    message = "RESULT_PARSE_EXCEPTION";
                } else if (code == ProfileInstaller.RESULT_INSTALL_SKIP_FILE_SUCCESS) {
                    message = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                } else if (code == ProfileInstaller.RESULT_DELETE_SKIP_FILE_SUCCESS) {
                    message = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                }
                // Only codes 6 to 8 cast data to Throwable and log at error level, so for these
                // codes data must be a Throwable or null. For other codes data is ignored.
                if (code == ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND || code == ProfileInstaller.RESULT_IO_EXCEPTION || code == ProfileInstaller.RESULT_PARSE_EXCEPTION) {
                    android.util.Log.e("ProfileInstaller", message, (Throwable) data);
                    break;
                } else {
                    android.util.Log.d("ProfileInstaller", message);
                    break;
                }
        }
    }

    /**
     * Each call builds a new SHA-256 key factory. If the digest is unavailable, the exception goes
     * to Checks.handleException and null is returned, so callers must handle null.
     */
    @Override
    public Object create() {
        try {
            return new DigestKeyFactory(MessageDigest.getInstance("SHA-256"));
        } catch (NoSuchAlgorithmException e) {
            Checks.handleException(e);
            return null;
        }
    }

    /**
     * Reports no stored file for any key, so lookups through this cache never hit.
     */
    @Override
    public File getFile(CacheKey cacheKey) {
        return null;
    }

    /**
     * Discards the write; nothing is stored for the key.
     */
    @Override
    public void write(CacheKey cacheKey, PrinterSession printerSession) {
    }

    /**
     * The id is the hashCode of the section's name, widened to long; a name of A gives 65.
     * String.hashCode is fixed by the language, so ids stay the same between runs, but two names
     * with equal hashes would share an id.
     */
    @Override
    public long getId(Object section) {
        return ((ConfigSection) section).name().hashCode();
    }

    /**
     * Order comes from the section's value field, not from its name or position.
     */
    @Override
    public int getSortKey(Object section) {
        return ((ConfigSection) section).value;
    }

    /**
     * The label is the section's toString, so it changes if that method does.
     */
    @Override
    public String getLabel(Object section) {
        return ((ConfigSection) section).toString();
    }

    @Override
    public ModelLoader build(MultiModelLoaderFactory modelLoaderRegistry) {
        // Wraps the registry's GlideUrl to InputStream loader.
        return new UrlLoader(modelLoaderRegistry.build(GlideUrl.class, InputStream.class));
    }

    /**
     * Holds no resources, so there is nothing to release.
     */
    @Override
    public void teardown() {
    }

    /**
     * Each call returns a new empty collection, so no two results share storage. TreeMap and
     * TreeSet (24, 27) order keys naturally, so keys must be Comparable; ConcurrentHashMap (23)
     * rejects null keys and values; LinkedHashMap and LinkedHashSet (25, 28) keep insertion order.
     * Any other id, 0 included, gets an ArrayDeque, which rejects null elements.
     */
    @Override
    public Object construct() {
        switch (this.classId) {
            case 23:
                return new ConcurrentHashMap();
            case 24:
                return new TreeMap();
            case 25:
                return new LinkedHashMap();
            case 26:
                return new LinkedTreeMap();
            case 27:
                return new TreeSet();
            case 28:
                return new LinkedHashSet();
            default:
                return new ArrayDeque();
        }
    }

    /**
     * Nothing to do when bounds are obtained.
     */
    @Override
    public void onObtainBounds() {
    }

    private final void reset() {
    }

    private final void handleEvent(int i2, Object obj) {
    }

    @Override
    public boolean areItemsTheSame(Object oldItem, Object newItem) {
        // The argument types depend on classId, and a mismatch throws ClassCastException. For id
        // 0, oldItem is the old snapshot and newItem the new InvoiceItem, so the order must not be
        // swapped.
        switch (this.classId) {
            // Identity is the id alone, compared with Objects.equals, so an old and a new item
            // that both lack an id are treated as the same row.
            case 0:
                InvoiceItemSnapshot invoiceItemSnapshot = (InvoiceItemSnapshot) oldItem;
                InvoiceItem invoiceItem = (InvoiceItem) newItem;
                return Objects.equals(invoiceItemSnapshot.itemId, invoiceItem.id);
            // Devices are matched by device_uid.
            case 5:
                DeviceLicenseInfo oldInfo = (DeviceLicenseInfo) oldItem;
                DeviceLicenseInfo newInfo = (DeviceLicenseInfo) newItem;
                return Objects.equals(oldInfo.device_uid, newInfo.device_uid);
            case 12:
                CashDeposit oldDeposit = (CashDeposit) oldItem;
                CashDeposit newDeposit = (CashDeposit) newItem;
                // The numeric id decides when both deposits have one; if either id is null, the
                // uid is compared instead. Example: old id 5 and new id null compare by
                // cash_deposit_uid, so a deposit that has just gained or lost its id can still
                // match.
                Long oldId = oldDeposit.id;
                if (oldId == null || newDeposit.id == null) {
                    return Objects.equals(oldDeposit.cash_deposit_uid, newDeposit.cash_deposit_uid);
                }
                return oldId.equals(newDeposit.id);
            // Any other classId lands here and casts both items to ProductCategory, matching them
            // by id.
            default:
                ProductCategory oldCategory = (ProductCategory) oldItem;
                ProductCategory newCategory = (ProductCategory) newItem;
                return Objects.equals(oldCategory.id, newCategory.id);
        }
    }

    @Override
    public boolean areContentsTheSame(Object oldItem, Object newItem) {
        switch (this.classId) {
            // Every displayed field is checked: name and note with Objects.equals, the five
            // amounts with amountsEqual, so an amount equal by compareTo but held in a different
            // object still counts as unchanged. The checks stop at the first difference.
            case 0:
                InvoiceItemSnapshot invoiceItemSnapshot = (InvoiceItemSnapshot) oldItem;
                InvoiceItem invoiceItem = (InvoiceItem) newItem;
                return Objects.equals(invoiceItemSnapshot.productName, invoiceItem.product_name) && InvoiceItemAdapter.amountsEqual(invoiceItemSnapshot.quantity, invoiceItem.quantity) && InvoiceItemAdapter.amountsEqual(invoiceItemSnapshot.originalPrice, invoiceItem.original_price) && InvoiceItemAdapter.amountsEqual(invoiceItemSnapshot.originalPriceWithTax, invoiceItem.original_price_with_tax) && InvoiceItemAdapter.amountsEqual(invoiceItemSnapshot.totalPriceWithTax, invoiceItem.total_price_with_tax) && InvoiceItemAdapter.amountsEqual(invoiceItemSnapshot.discountFactor, invoiceItem.discount_factor) && Objects.equals(invoiceItemSnapshot.note, invoiceItem.acNote);
            // A change to the description, either flag or the password counts as changed content;
            // device_uid was already matched in areItemsTheSame.
            case 5:
                DeviceLicenseInfo oldInfo = (DeviceLicenseInfo) oldItem;
                DeviceLicenseInfo newInfo = (DeviceLicenseInfo) newItem;
                return Objects.equals(oldInfo.description, newInfo.description) && oldInfo.is_enabled == newInfo.is_enabled && oldInfo.is_activated == newInfo.is_activated && Objects.equals(oldInfo.password, newInfo.password);
            // Compares the uid, amount, operation, acFCDC, date-time, acSubseqDelivType and
            // registration flag; the amount uses Objects.equals, not compareTo.
            case 12:
                CashDeposit oldDeposit = (CashDeposit) oldItem;
                CashDeposit newDeposit = (CashDeposit) newItem;
                return Objects.equals(oldDeposit.cash_deposit_uid, newDeposit.cash_deposit_uid) && Objects.equals(oldDeposit.anAmount, newDeposit.anAmount) && Objects.equals(oldDeposit.acOperation, newDeposit.acOperation) && Objects.equals(oldDeposit.acFCDC, newDeposit.acFCDC) && Objects.equals(oldDeposit.adDateTime, newDeposit.adDateTime) && Objects.equals(oldDeposit.acSubseqDelivType, newDeposit.acSubseqDelivType) && oldDeposit.is_registered == newDeposit.is_registered;
            // Categories count as unchanged when their names match, whatever else differs.
            default:
                ProductCategory oldCategory = (ProductCategory) oldItem;
                ProductCategory newCategory = (ProductCategory) newItem;
                return Objects.equals(oldCategory.name, newCategory.name);
        }
    }
}
