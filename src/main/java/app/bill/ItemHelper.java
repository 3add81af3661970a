package app.bill;

import android.graphics.Bitmap;

import androidx.lifecycle.a1_2;
import androidx.lifecycle.r0_2;
import androidx.lifecycle.x0_2;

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

/**
 * One class serving many callback interfaces. Methods that switch on classId behave per id; the
 * others behave the same for every instance.
 */
public final class ItemHelper implements ContentComparator, DiskCache, PoolFactory, ItemAccessor, ItemComparator, CharMapper, ModelLoaderFactory, a1_2, ErrorCallback, ProfileInstaller.DiagnosticsCallback, Downsampler.DecodeCallbacks, ObjectConstructor {
    // selects which of the shared behaviours this instance provides
    public final int classId;

    public ItemHelper(int i2) {
        this.classId = i2;
    }

    @Override
    public x0_2 c(Class cls) {
        // The requested class is ignored: a new empty view model is returned for any argument.
        return new r0_2();
    }

    @Override
    public void onError(Exception exc) {
        Log.d("FinishInvoiceViewModel", "Failed to persist invoice", exc);
        ViewUtil.showShortToastMessage(exc.getLocalizedMessage());
    }

    @Override
    public void onDecodeComplete(BitmapPool bitmapPool, Bitmap bitmap) {
    }

    @Override
    public String mapChar(char c2) {
        return PaymentType.getNextCode(c2);
    }

    @Override
    public void onDiagnosticReceived(int code, Object data) {
        // Id 15 suppresses this diagnostic; every other id logs it.
        switch (this.classId) {
            case 15:
                break;
            default:
                String str = "";
                if (code == ProfileInstaller.DIAGNOSTIC_CURRENT_PROFILE_EXISTS) {
                    str = "DIAGNOSTIC_CURRENT_PROFILE_EXISTS";
                } else if (code == ProfileInstaller.DIAGNOSTIC_CURRENT_PROFILE_DOES_NOT_EXIST) {
                    str = "DIAGNOSTIC_CURRENT_PROFILE_DOES_NOT_EXIST";
                } else if (code == ProfileInstaller.DIAGNOSTIC_REF_PROFILE_EXISTS) {
                    str = "DIAGNOSTIC_REF_PROFILE_EXISTS";
                } else if (code == ProfileInstaller.DIAGNOSTIC_REF_PROFILE_DOES_NOT_EXIST) {
                    str = "DIAGNOSTIC_REF_PROFILE_DOES_NOT_EXIST";
                } else if (code == ProfileInstaller.DIAGNOSTIC_PROFILE_IS_COMPRESSED) {
                    str = "DIAGNOSTIC_PROFILE_IS_COMPRESSED";
                }
                android.util.Log.d("ProfileInstaller", str);
                break;
        }
    }

    @Override
    public void onResultReceived(int i2, Object obj) {
        switch (this.classId) {
            case 15:
                break;
            default:
                // Codes with no entry here, such as 9, keep the empty message and are still
                // logged.
                String str = "";
                if (i2 == 1) {
                    str = "RESULT_INSTALL_SUCCESS";
                } else if (i2 == 2) {
                    str = "RESULT_ALREADY_INSTALLED";
                } else if (i2 == 3) {
                    str = "RESULT_UNSUPPORTED_ART_VERSION";
                } else if (i2 == 4) {
                    str = "RESULT_NOT_WRITABLE";
                } else if (i2 == 5) {
                    str = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                } else if (i2 == 6) {
                    str = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                } else if (i2 == 7) {
                    str = "RESULT_IO_EXCEPTION";
                } else if (i2 == 8) {
                    str = "RESULT_PARSE_EXCEPTION";
                } else if (i2 == 10) {
                    str = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                } else if (i2 == 11) {
                    str = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                }
                // Only codes 6 to 8 cast obj to Throwable and log at error level, so for these
                // codes obj must be a Throwable or null. For other codes obj is ignored.
                if (i2 == 6 || i2 == 7 || i2 == 8) {
                    android.util.Log.e("ProfileInstaller", str, (Throwable) obj);
                    break;
                } else {
                    android.util.Log.d("ProfileInstaller", str);
                    break;
                }
        }
    }

    @Override
    public Object create() {
        try {
            // Java platforms are required to provide SHA-256. If the lookup still fails, the
            // exception goes to Checks.handleException and the caller gets null.
            return new DigestKeyFactory(MessageDigest.getInstance("SHA-256"));
        } catch (NoSuchAlgorithmException e2) {
            Checks.handleException(e2);
            return null;
        }
    }

    @Override
    public File getFile(CacheKey cacheKey) {
        // This cache never finds an entry, and write stores nothing.
        return null;
    }

    @Override
    public void write(CacheKey cacheKey, PrinterSession printerSession) {
    }

    @Override
    public long getId(Object obj) {
        // The id is the String hash of name(), widened to long. It is stable for a given name, but
        // two names can share a hash.
        return ((ConfigSection) obj).name().hashCode();
    }

    @Override
    public int getSortKey(Object obj) {
        return ((ConfigSection) obj).value;
    }

    @Override
    public String getLabel(Object obj) {
        return ((ConfigSection) obj).toString();
    }

    @Override
    public ModelLoader build(MultiModelLoaderFactory modelLoaderRegistry) {
        // Wraps the registry's GlideUrl to InputStream loader.
        return new UrlLoader(modelLoaderRegistry.build(GlideUrl.class, InputStream.class));
    }

    @Override
    public void teardown() {
    }

    @Override
    public Object construct() {
        // Ids 23 to 28 pick a container; any other id gives an ArrayDeque. ConcurrentHashMap
        // rejects null keys and values. TreeMap and TreeSet keep sorted order and need comparable
        // elements. The LinkedHash types keep insertion order.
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

    @Override
    public void onObtainBounds() {
    }

    private final void reset() {
    }

    private final void handleEvent(int i2, Object obj) {
    }

    @Override
    public boolean areItemsTheSame(Object obj, Object obj2) {
        // The argument types depend on classId, and a mismatch throws ClassCastException. For id
        // 0, obj is the old snapshot and obj2 the new InvoiceItem, so the order must not be
        // swapped.
        switch (this.classId) {
            case 0:
                InvoiceItemSnapshot invoiceItemSnapshot = (InvoiceItemSnapshot) obj;
                InvoiceItem invoiceItem = (InvoiceItem) obj2;
                return Objects.equals(invoiceItemSnapshot.itemId, invoiceItem.id);
            case 5:
                DeviceLicenseInfo deviceLicenseInfo = (DeviceLicenseInfo) obj;
                DeviceLicenseInfo deviceLicenseInfo2 = (DeviceLicenseInfo) obj2;
                return Objects.equals(deviceLicenseInfo.device_uid, deviceLicenseInfo2.device_uid);
            case 12:
                CashDeposit cashDeposit = (CashDeposit) obj;
                CashDeposit cashDeposit2 = (CashDeposit) obj2;
                Long l2 = cashDeposit.id;
                // If either deposit has no id yet, identity falls back to the uid. Two null uids
                // count as the same item. Example: ids null and 5 with equal uids give true.
                if (l2 == null || cashDeposit2.id == null) {
                    return Objects.equals(cashDeposit.cash_deposit_uid, cashDeposit2.cash_deposit_uid);
                }
                return l2.equals(cashDeposit2.id);
            default:
                // Every id other than 0, 5 and 12 lands here and treats both arguments as
                // ProductCategory.
                ProductCategory productCategory = (ProductCategory) obj;
                ProductCategory productCategory2 = (ProductCategory) obj2;
                return Objects.equals(productCategory.id, productCategory2.id);
        }
    }

    @Override
    public boolean areContentsTheSame(Object obj, Object obj2) {
        // The checks must cover every field the row displays, or an edited item keeps its stale
        // row.
        switch (this.classId) {
            case 0:
                InvoiceItemSnapshot invoiceItemSnapshot = (InvoiceItemSnapshot) obj;
                InvoiceItem invoiceItem = (InvoiceItem) obj2;
                // Money fields go through amountsEqual, so amounts whose compareTo gives 0 count
                // as unchanged even if equals would differ.
                return Objects.equals(invoiceItemSnapshot.productName, invoiceItem.product_name) && InvoiceItemAdapter.amountsEqual(invoiceItemSnapshot.quantity, invoiceItem.quantity) && InvoiceItemAdapter.amountsEqual(invoiceItemSnapshot.originalPrice, invoiceItem.original_price) && InvoiceItemAdapter.amountsEqual(invoiceItemSnapshot.originalPriceWithTax, invoiceItem.original_price_with_tax) && InvoiceItemAdapter.amountsEqual(invoiceItemSnapshot.totalPriceWithTax, invoiceItem.total_price_with_tax) && InvoiceItemAdapter.amountsEqual(invoiceItemSnapshot.discountFactor, invoiceItem.discount_factor) && Objects.equals(invoiceItemSnapshot.note, invoiceItem.acNote);
            case 5:
                DeviceLicenseInfo deviceLicenseInfo = (DeviceLicenseInfo) obj;
                DeviceLicenseInfo deviceLicenseInfo2 = (DeviceLicenseInfo) obj2;
                return Objects.equals(deviceLicenseInfo.description, deviceLicenseInfo2.description) && deviceLicenseInfo.is_enabled == deviceLicenseInfo2.is_enabled && deviceLicenseInfo.is_activated == deviceLicenseInfo2.is_activated && Objects.equals(deviceLicenseInfo.password, deviceLicenseInfo2.password);
            case 12:
                CashDeposit cashDeposit = (CashDeposit) obj;
                CashDeposit cashDeposit2 = (CashDeposit) obj2;
                return Objects.equals(cashDeposit.cash_deposit_uid, cashDeposit2.cash_deposit_uid) && Objects.equals(cashDeposit.anAmount, cashDeposit2.anAmount) && Objects.equals(cashDeposit.acOperation, cashDeposit2.acOperation) && Objects.equals(cashDeposit.acFCDC, cashDeposit2.acFCDC) && Objects.equals(cashDeposit.adDateTime, cashDeposit2.adDateTime) && Objects.equals(cashDeposit.acSubseqDelivType, cashDeposit2.acSubseqDelivType) && cashDeposit.is_registered == cashDeposit2.is_registered;
            default:
                ProductCategory productCategory = (ProductCategory) obj;
                ProductCategory productCategory2 = (ProductCategory) obj2;
                // Categories differ in content only by name.
                return Objects.equals(productCategory.name, productCategory2.name);
        }
    }
}
