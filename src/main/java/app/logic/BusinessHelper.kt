/*
 * Works out stock warnings for invoices, posts invoices and inventory counts into warehouse
 * quantities, and carries several unrelated helpers: view alpha, permission checks, Slovenian
 * payment references, QR rendering, update scheduling and channel-to-flow forwarding. Stock checks
 * go from getInvoiceWarehouseStatus to getProductWarehouseStatus to getInvoicedQuantity, and then
 * to getStockStatus. Composite products are broken into their parts by multiplying by the part
 * measure and part quantity, then dividing by the child measure. Posting adds signed deltas
 * through updateQuantityOnWarehouse, then sets is_warehouse_updated so that a repeat call stops at
 * a guard. The companion flag transitionAlphaSupported is process-wide state shared by every
 * instance's alpha methods.
 */
package app.logic

import android.app.AppOpsManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Binder
import android.os.Build
import android.text.InputFilter
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import app.config.FiscalConfig
import app.constraint.ConstraintHolder
import app.enums.DocumentType2
import app.fiscal2.CloudJsonException
import app.fiscal2.MoneyAmount
import app.holder.ErrorReporter
import app.util.AppUtils
import app.util.FormatUtils
import barcode.grid.BitGrid
import barcode.hints.EncodeHint
import androidx.customview.poolingcontainer.callPoolingContainerOnRelease
import com.google.zxing.WriterException
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.ByteMatrix
import com.google.zxing.qrcode.encoder.Encoder
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.FlowCollector
import prirazo.CrashReporter
import eu.ralsaren.pantheonra.PantheonRAApplication
import eu.ralsaren.pantheonra.entity.Inventory
import eu.ralsaren.pantheonra.entity.Invoice
import eu.ralsaren.pantheonra.entity.InvoiceItem
import eu.ralsaren.pantheonra.entity.Measure
import eu.ralsaren.pantheonra.entity.Order
import eu.ralsaren.pantheonra.entity.Partner
import eu.ralsaren.pantheonra.entity.Product
import eu.ralsaren.pantheonra.entity.WarehouseItem
import eu.ralsaren.pantheonra.monitor.Log
import eu.ralsaren.pantheonra.update.UpdateWorker
import java.io.File
import java.lang.reflect.Field
import java.math.BigInteger
import java.util.Date
import java.util.EnumMap
import java.util.Locale
import java.util.Objects
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import si.a1.blagajna.R

/**
 * Subclasses supply the editable, read-only and input-filter behaviour. The alpha methods and all
 * the companion helpers are shared and need no subclass state.
 */
abstract class BusinessHelper {

    abstract fun setEditableFlag(editable: Boolean)

    abstract fun setReadOnly(isReadOnly: Boolean)

    abstract fun applyInputFilters(inputFilters: Array<InputFilter>): Array<InputFilter>

    /**
     * Reads transitionAlpha while the shared flag allows it. The first NoSuchMethodError clears
     * the flag for every instance, so later calls go straight to plain alpha without retrying.
     */
    open fun getViewAlpha(view: View): Float {
        if (transitionAlphaSupported) {
            try {
                return view.transitionAlpha
            } catch (ignored: NoSuchMethodError) {
                transitionAlphaSupported = false
            }
        }
        return view.alpha
    }

    open fun setViewAlpha(view: View, alpha: Float) {
        if (transitionAlphaSupported) {
            try {
                // The return skips the plain alpha assignment. Only one of the two properties is
                // written per call.
                view.transitionAlpha = alpha
                return
            } catch (ignored: NoSuchMethodError) {
                transitionAlphaSupported = false
            }
        }
        view.alpha = alpha
    }

    companion object {
        @JvmField
        var cachedAlphaField: Field? = null

        @JvmField
        var alphaFieldFetched = false

        /**
         * Starts true and is only ever turned off, by the two alpha methods. Nothing in this class
         * sets it back to true.
         */
        @JvmField
        var transitionAlphaSupported = true

        // Returns 1 when stock is unavailable, 2 when it is low, 3 otherwise
        @JvmStatic
        fun getInvoiceWarehouseStatus(invoice: Invoice?): Int {
            // The scan stops at the first item whose status is 1. A status of 2 is remembered
            // while the scan goes on. Item statuses 3, 2, 3 give 2, and 2, 1 return 1 at the
            // second item. A null invoice or a non-outgoing type gives 3.
            var overallStatus = 3

            if (invoice != null) {
                val referenceDate: Date = FiscalConfig.croatiaDeadline

                if (isOutgoingType(invoice.invoice_type)) {
                    val items = invoice.invoiceItems
                    for (ii in items) {
                        val product = Product.get(ii.product_id)
                        // ZERO is passed as the extra quantity because getProductWarehouseStatus
                        // already adds the whole invoice's quantity for that product. Several
                        // lines of the same product are therefore judged on their total.
                        val pwState = getProductWarehouseStatus(product, MoneyAmount.ZERO, invoice)
                        if (pwState == 1)
                            return pwState
                        else if (pwState == 2)
                            overallStatus = pwState
                    }
                }
            }
            return overallStatus
        }

        // Outgoing document types are the ordinals 0, 2 and 4
        @JvmStatic
        fun isOutgoingType(invoiceType: DocumentType2?): Boolean {
            // The test depends on the declaration order of DocumentType2, so reordering that enum
            // changes which documents count as outgoing. Null gives false.
            if (invoiceType != null) {
                val ordinal = invoiceType.ordinal
                if (ordinal == 0 || ordinal == 2 || ordinal == 4) {
                    return true
                }
            }
            return false
        }

        @JvmStatic
        fun getProductWarehouseStatus(product: Product?, currentQuantity: MoneyAmount, invoice: Invoice?): Int {
            // currentQuantity is an amount about to be added on top of what the invoice already
            // holds. The tracked flag is tested before the composite flag, so a product with both
            // flags is judged only on its own stock. A product with neither flag gives 3.
            var overallStatus = 3

            if (product != null && invoice != null) {
                val referenceDate: Date = FiscalConfig.croatiaDeadline

                if (isOutgoingType(invoice.invoice_type)) {
                    val warehouseId = Partner.getMainWarehouseId()
                    if (product.is_track_warehouse) {
                        val invoicedQty = getInvoicedQuantity(product, invoice)
                        val totalNeeded = currentQuantity.add(invoicedQty)
                        val warehouseItem = WarehouseItem.getWarehouseItem(warehouseId, product.id)
                        return getStockStatus(product, totalNeeded, warehouseItem)
                    } else if (product.is_composite) {
                        val parts = product.productParts
                        for (pp in parts) {
                            val productPart = Product.get(pp.child_product_id)
                            if (productPart.is_track_warehouse) {
                                val invoicedQty = getInvoicedQuantity(productPart, invoice)
                                val partMeasure = Measure.get(pp.measure_id)
                                val childMeasure = Measure.get(productPart.measure_id)
                                // The extra quantity is converted into part units before the
                                // part's invoiced total is added. For example, 2 × measure 0.5 ×
                                // part quantity 3 ÷ child measure 1 gives 3, and with 4 already
                                // invoiced the total needed is 7.
                                val totalNeeded = currentQuantity
                                    .multiply(partMeasure.quantity)
                                    .multiply(pp.quantity)
                                    .divideRounded6(childMeasure.quantity)
                                    .add(invoicedQty)
                                val warehouseItem = WarehouseItem.getWarehouseItem(warehouseId, productPart.id)
                                val stockState = getStockStatus(productPart, totalNeeded, warehouseItem)
                                if (stockState == 1)
                                    return stockState
                                else if (stockState == 2)
                                    overallStatus = stockState
                            }
                        }
                    }
                }
            }

            return overallStatus
        }

        /**
         * Sums the product's quantity across the invoice. Direct lines add their quantity as is.
         * Lines for composite products that contain this product add the converted part quantity.
         * For example, 2 of X plus 3 of a composite using 2 of X each (measures 1) gives 8. An
         * invoice with no items gives ZERO.
         */
        @JvmStatic
        fun getInvoicedQuantity(product: Product, invoice: Invoice): MoneyAmount {
            var quantity = MoneyAmount.ZERO
            val invoiceItems = invoice.invoiceItems
            for (ii in invoiceItems) {
                val prod = Product.get(ii.product_id)
                // A direct match uses Product equality, while the composite branch matches on id.
                // A line counts once, through whichever branch it takes.
                if (product == prod) {
                    quantity = quantity.add(ii.quantity)
                } else if (prod.is_composite) {
                    val partsForInvoice = prod.productParts
                    for (ppp in partsForInvoice) {
                        if (product.id == ppp.child_product_id) {
                            val pppMeasure = Measure.get(ppp.measure_id)
                            val pChold = Product.get(ppp.child_product_id)
                            val pChildMeasure = Measure.get(pChold.measure_id)

                            val productQuantity = ii.quantity
                                .multiply(pppMeasure.quantity)
                                .multiply(ppp.quantity)
                                .divideRounded6(pChildMeasure.quantity)
                            quantity = quantity.add(productQuantity)
                        }
                    }
                }
            }
            return quantity
        }

        @JvmStatic
        fun getOrderedQuantity(product: Product, order: Order): MoneyAmount {
            var quantity = MoneyAmount.ZERO
            val orderItems = order.orderItems
            for (oi in orderItems) {
                val prod = Product.get(oi.product_id)
                if (product == prod) {
                    quantity = quantity.add(oi.quantity)
                } else if (prod.is_composite) {
                    val partsForOrder = prod.productParts
                    for (ppp in partsForOrder) {
                        if (product.id == ppp.child_product_id) {
                            val pppMeasure = Measure.get(ppp.measure_id)
                            val pChold = Product.get(ppp.child_product_id)
                            val pChildMeasure = Measure.get(pChold.measure_id)

                            val productQuantity = oi.quantity
                                .multiply(pppMeasure.quantity)
                                .multiply(ppp.quantity)
                                .divideRounded6(pChildMeasure.quantity)
                            quantity = quantity.add(productQuantity)
                        }
                    }
                }
            }
            return quantity
        }

        @JvmStatic
        fun getStockStatus(product: Product, currentQuantity: MoneyAmount, warehouseItem: WarehouseItem?): Int {
            if (product.is_track_warehouse) {
                if (warehouseItem == null || !warehouseItem.quantity.isGreaterThan(0) ||
                    currentQuantity.isGreaterThan(warehouseItem.quantity)) {
                    return 1
                } else if (warehouseItem.quantity
                        .isLessThan((product.min_stock ?: MoneyAmount.ZERO).add(currentQuantity))) {
                    return 2
                }
            }
            return 3
        }

        @JvmStatic
        @Throws(CloudJsonException::class)
        fun updateWarehouseByOutputInvoice(invoiceId: Long) {
            Log.log(3, "WarehouseBLL", "updateWarehouseByOutputInvoice start")
            try {
                val invoice = Invoice.get(invoiceId)
                if (!DocumentType2.isPostable(invoice.invoice_type)) {
                    throw CloudJsonException(R.string.error_invoice_invalid_type)
                }

                updateWarehouseByInvoice(invoice)
            } catch (ex: RuntimeException) {
                CrashReporter.reportException(ex)
                throw CloudJsonException(R.string.error_warehouse_update)
            } finally {
                Log.log(3, "WarehouseBLL", "updateWarehouseByOutputInvoice end")
            }
        }

        @JvmStatic
        @Throws(CloudJsonException::class)
        fun updateWarehouseByInputInvoice(invoiceId: Long) {
            Log.log(3, "WarehouseBLL", "updateWarehouseByInputInvoice start")
            try {
                val invoice = Invoice.get(invoiceId)
                if (DocumentType2.isPostable(invoice.invoice_type)) {
                    throw CloudJsonException(R.string.error_invoice_invalid_type)
                }

                updateWarehouseByInvoice(invoice)
            } catch (ex: RuntimeException) {
                CrashReporter.reportException(ex)
                throw CloudJsonException(R.string.error_warehouse_update)
            } finally {
                Log.log(3, "WarehouseBLL", "updateWarehouseByInputInvoice end")
            }
        }

        @JvmStatic
        @Throws(CloudJsonException::class)
        fun updateWarehouseByInvoice(invoice: Invoice?) {
            Log.log(3, "WarehouseBLL", "updateWarehouseByInvoice start")

            if (invoice == null) {
                ErrorReporter.raiseError(R.string.error_invoice_not_found)
            } else if (invoice.invoice_type == null) {
                ErrorReporter.raiseError(R.string.error_invoice_insufficient_data)
            } else if (invoice.warehouse_id == null) {
                ErrorReporter.raiseError(R.string.error_missing_warehouse)
            } else if (invoice.is_warehouse_updated) {
                ErrorReporter.raiseError(R.string.error_warehouse_already_updated)
            } else {
                val invoiceItems = InvoiceItem.queryInvoiceItemsForInvoice(invoice.id)
                var compInvoice: Invoice? = null

                for (ii in invoiceItems) {
                    Log.log(3, "updateWarehouseByInvoice", "InvoiceItem.id=" + ii.id)

                    val product = Product.get(ii.product_id!!)
                    Log.log(3, "updateWarehouseByInvoice", "ii.product_id=" + ii.product_id!!)

                    var iiQuantity = ii.quantity
                    // A null quantity is posted as zero. A missing warehouse row is still created
                    // for that product, holding zero.
                    if (iiQuantity == null) iiQuantity = MoneyAmount.ZERO

                    // Outgoing lines lower stock: a line of 5 becomes a delta of -5. Incoming
                    // lines keep their sign and raise stock.
                    if (isOutgoingType(invoice.invoice_type)) iiQuantity = iiQuantity.negate()

                    if (product.is_track_warehouse && !product.is_composite) {
                        updateQuantityOnWarehouse(invoice.warehouse_id!!, product.id, iiQuantity)
                    } else if (product.is_composite) {
                        // The issue slip is created lazily on the first composite line. One slip
                        // is then shared by all composite lines of this invoice.
                        if (compInvoice == null)
                            compInvoice = com.bumptech.glide.QueryHelpers.newInvoice(DocumentType2.ISSUE_SLIP)

                        val parts = Product.queryChildProductParts(product.id)
                        for (pp in parts) {
                            Log.log(3, "updateWarehouseByInvoice", "ProductPart.id=" + pp.id)

                            val measure = Measure.get(pp.measure_id)

                            val partProduct = Product.get(pp.child_product_id)
                            val productMeasure = Measure.get(partProduct.measure_id)

                            // Example: delta -2 × measure 1 × part quantity 3 ÷ product measure 1
                            // gives -6 on the part's stock.
                            val partQuantity = iiQuantity!!
                                .multiply(measure.quantity)
                                .multiply(pp.quantity)
                                .divideRounded6(productMeasure.quantity)

                            updateQuantityOnWarehouse(invoice.warehouse_id!!, pp.child_product_id, partQuantity)
                            // The slip records the part with the opposite sign of the stock
                            // change. Selling 2 composites that use 3 parts each gives -6 on stock
                            // and 6 on the slip.
                            compInvoice!!.addOrMergeProduct(partProduct, partQuantity.negate(), false)
                        }
                    }
                }

                // The slip is numbered, marked delivered and saved only after every line has been
                // posted. An invoice with no composite lines produces no slip.
                if (compInvoice != null) {
                    compInvoice.makeInvoiceNumber()
                    compInvoice.is_delivered = true
                    compInvoice.save()
                }

                // Set only after every line has been posted. A second call then stops at the
                // already-updated guard instead of applying the deltas twice.
                invoice.is_warehouse_updated = true
                invoice.save()

                Log.log(3, "WarehouseBLL", "updateWarehouseByInvoice end")
            }
        }

        @JvmStatic
        fun updateWarehouseByInventory(inventory: Inventory?) {
            Log.log(3, "WarehouseBLL", "updateWarehouseByInventory start")

            if (inventory == null) {
                ErrorReporter.raiseError(R.string.error_inventory_not_found)
            } else if (inventory.warehouse_id == null) {
                ErrorReporter.raiseError(R.string.error_missing_warehouse)
            } else if (inventory.inventory_date_confirm != null) {
                ErrorReporter.raiseError(R.string.error_warehouse_already_updated)
            } else {
                val inventoryItems = inventory.items
                for (ii in inventoryItems) {
                    val warehouseId = inventory.warehouse_id
                    val productId = ii.product_id
                    val quantity = ii.quantity
                    Log.log(3, "WarehouseBLL", "setQuantityOnWarehouse start")

                    // Unlike updateQuantityOnWarehouse, an existing row is overwritten: stock 7
                    // counted as 4 becomes 4, not 11. A missing row is created with a new uid.
                    val warehouseItem = WarehouseItem.getWarehouseItem(warehouseId, productId)
                    try {
                        if (warehouseItem == null) {
                            val item = WarehouseItem()
                            item.warehouse_item_uid = FormatUtils.generateUid()
                            item.quantity = quantity
                            item.warehouse_id = warehouseId
                            item.product_id = productId
                            item.save()
                        } else {
                            warehouseItem.quantity = quantity
                            warehouseItem.save()
                        }
                    } finally {
                        Log.log(3, "WarehouseBLL", "setQuantityOnWarehouse end")
                    }
                }

                Log.log(3, "WarehouseBLL", "updateWarehouseByInventory end")
            }
        }

        @JvmStatic
        fun updateQuantityOnWarehouse(warehouseId: Long, productId: Long, quantity: MoneyAmount?) {
            Log.log(3, "WarehouseBLL", "updateQuantityOnWarehouse start")

            val warehouseItem = WarehouseItem.getWarehouseItem(warehouseId, productId)
            try {
                if (warehouseItem == null) {
                    val item = WarehouseItem()
                    item.warehouse_item_uid = FormatUtils.generateUid()
                    item.quantity = quantity
                    item.warehouse_id = warehouseId
                    item.product_id = productId
                    item.save()
                } else {
                    warehouseItem.quantity = quantity!!.add(warehouseItem.quantity)
                    warehouseItem.save()
                }
            } finally {
                Log.log(3, "WarehouseBLL", "updateQuantityOnWarehouse end")
            }
        }

        // Returns 1 when the field is filled, 5 when it is empty
        @JvmStatic
        fun validateRequiredField(textField: EditText): Int {
            var isValid = 1
            if (FormatUtils.isBlank(textField.text.toString())) {
                isValid = 5
                // The error is attached to the field as a side effect. A valid result does not
                // clear an error set earlier.
                textField.error = textField.resources.getString(R.string.field_required)
            }
            return isValid
        }

        @JvmStatic
        fun setTextColors(setWhiteColor: Boolean, vararg textViews: TextView?) {
            for (item in textViews) {
                if (item != null) {
                    val context = item.context
                    val color = if (setWhiteColor) context.getColor(R.color.white) else context.getColor(R.color.list_item_product_item_color)
                    item.setTextColor(color)
                }
            }
        }

        // Returns 0 when granted, -1 when the permission is denied, -2 when the app op is denied
        @JvmStatic
        fun checkPermission(context: Context, permission: String, pid: Int, uid: Int, packageName: String?): Int {
            if (context.checkPermission(permission, pid, uid) != -1) {
                val op = AppOpsManager.permissionToOp(permission)
                if (op != null) {
                    var targetPackage = packageName
                    if (targetPackage == null) {
                        // With no package given, the first package for the uid is used. A uid with
                        // no packages is treated as denied.
                        val packagesForUid = context.packageManager.getPackagesForUid(uid)
                        if (packagesForUid == null || packagesForUid.size <= 0) {
                            return -1
                        }
                        targetPackage = packagesForUid[0]
                    }
                    val myUid = android.os.Process.myUid()
                    val ownPackageName = context.packageName
                    val opResult: Int
                    // For a check on this app's own process on API 29 and later, the op is tested
                    // for the calling uid, then for this app's opPackageName. A missing
                    // AppOpsManager yields 1, which counts as not allowed.
                    if (myUid == uid && Objects.equals(ownPackageName, targetPackage)) {
                        if (Build.VERSION.SDK_INT >= 29) {
                            val appOps = context.getSystemService(AppOpsManager::class.java)
                            val callingUid = Binder.getCallingUid()
                            var result = if (appOps == null) 1 else appOps.checkOpNoThrow(op, callingUid, targetPackage)
                            if (result == 0) {
                                val opPackageName = context.opPackageName
                                result = if (appOps != null) appOps.checkOpNoThrow(op, uid, opPackageName) else 1
                            }
                            opResult = result
                        } else {
                            // Other cases note a proxy op through noteProxyOpNoThrow, which
                            // records the access as well as returning its mode.
                            opResult = context.getSystemService(AppOpsManager::class.java)!!.noteProxyOpNoThrow(op, targetPackage)
                        }
                    } else {
                        opResult = context.getSystemService(AppOpsManager::class.java)!!.noteProxyOpNoThrow(op, targetPackage)
                    }
                    if (opResult != 0) {
                        return -2
                    }
                }
                return 0
            }
            return -1
        }

        @JvmStatic
        fun buildQrEncodeHints(): EnumMap<EncodeHint, Any> {
            val hints = EnumMap<EncodeHint, Any>(EncodeHint::class.java)
            hints[EncodeHint.ERROR_CORRECTION] = ErrorCorrectionLevel.M
            hints[EncodeHint.CHARACTER_SET] = "ISO-8859-2"
            hints[EncodeHint.QR_VERSION] = 15
            return hints
        }

        @JvmStatic
        fun dispatchPoolingContainerListeners(view: View) {
            view.callPoolingContainerOnRelease()
        }

        @JvmStatic
        fun isUpnQr(qrContent: String?): Boolean {
            return !TextUtils.isEmpty(qrContent) && qrContent!!.startsWith("UPNQR")
        }

        @JvmStatic
        fun buildSiReference(reference: String?): String {
            if (TextUtils.isEmpty(reference))
                return ""

            val trimmed = reference!!.replace("\\s+".toRegex(), "").uppercase(Locale.US)
            return if (trimmed.startsWith("SI")) {
                val existing = trimmed.replace("[^A-Z0-9]".toRegex(), "")
                if (existing.length == 19) existing else ""
            } else {
                var base = trimmed.replace("[^0-9]".toRegex(), "")
                if (base.length != 15)
                    return ""

                if (base.length > 15)
                    base = base.substring(base.length - 15)

                while (base.length < 15)
                    base = "0$base"

                // The check digits are computed over the digits followed by SI00, so the country
                // code and a zero check take part in the remainder.
                val numeric = base + "SI00"
                val sb = StringBuilder()
                for (c in numeric) {
                    val value = c.code
                    when {
                        value in 48..57 -> sb.append(c)
                        value in 65..90 -> sb.append(value - 55)
                    }
                }

                // Base 000000000000001 gives the number 1281800. 1281800 mod 97 is 42, and 98 - 42
                // is 56, so the result is SI56000000000000001. Format %02d pads single-digit
                // results such as 5 to 05.
                val mod97 = 98 - BigInteger(sb.toString()).mod(BigInteger.valueOf(97)).toInt()
                "SI" + String.format(Locale.US, "%02d", mod97) + base
            }
        }

        @JvmStatic
        fun renderQrBitmap(matrix: ConstraintHolder, moduleSize: Int): Bitmap {
            val width = matrix.columns
            val height = matrix.rows
            @Suppress("UNCHECKED_CAST")
            val data = matrix.data as Array<ByteArray>
            val quiet = moduleSize * 4
            val contentWidth = width * moduleSize + moduleSize * 8
            val contentHeight = height * moduleSize + moduleSize * 8
            val paddedWidth = (contentWidth + 7) / 8 * 8
            val paddedHeight = (contentHeight + 7) / 8 * 8
            val bitmap = Bitmap.createBitmap(paddedWidth, paddedHeight, Bitmap.Config.ARGB_8888)
            bitmap.eraseColor(Color.WHITE)

            val offsetX = (paddedWidth - contentWidth) / 2
            val offsetY = (paddedHeight - contentHeight) / 2

            for (y in 0 until height) {
                for (x in 0 until width) {
                    if (data[y][x].toInt() == 1) {
                        val startX = x * moduleSize + (offsetX + quiet)
                        val startY = y * moduleSize + (offsetY + quiet)
                        for (yy in 0 until moduleSize) {
                            for (xx in 0 until moduleSize) {
                                // Each dark module is filled pixel by pixel as a moduleSize ×
                                // moduleSize square, starting past the offset and the quiet zone.
                                bitmap.setPixel(startX + xx, startY + yy, Color.BLACK)
                            }
                        }
                    }
                }
            }

            return bitmap
        }

        @JvmStatic
        fun getApkFile(): File {
            // The file sits in a subfolder of the app's external files directory. This method
            // builds the path only and does not create the directory.
            val dir = File(PantheonRAApplication.instance.getExternalFilesDir(null), PantheonRAApplication.getStorageDirName())
            return File(dir, "PoskokPlay.apk")
        }

        @JvmStatic
        fun scheduleUpdateChecks() {
            val context = PantheonRAApplication.instance
            Log.log(4, "Updater", "Start online update checks, current version 161")

            val prefs = PantheonRAApplication.getPrefs()
            prefs.edit().putBoolean("use_update_service", true).apply()

            val workContext = context.applicationContext

            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val workRequest = PeriodicWorkRequest.Builder(UpdateWorker::class.java, 30, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .addTag("update_work")
                .build()

            // Result 3: WorkManager not ready, 4: enqueue failed
            val enqueueResult = AppUtils.enqueuePeriodicWork(workContext, "app_update_check", ExistingPeriodicWorkPolicy.REPLACE, workRequest, "UpdateScheduler", "update_periodic_30m", 0L)
            when (enqueueResult) {
                3 ->
                    Log.log(5, "UpdateScheduler", "Periodic update check skipped: WorkManager not ready")
                4 ->
                    Log.error("UpdateScheduler", "Periodic update check enqueue failed")
                else -> {}
            }

            // The immediate request has its own unique name, so it runs alongside the periodic
            // schedule. REPLACE drops a pending earlier immediate check.
            val kickoff = OneTimeWorkRequest.Builder(UpdateWorker::class.java)
                .setConstraints(Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build())
                .addTag("update_work")
                .build()
            val kickoffResult = AppUtils.enqueueOneTimeWork(workContext.applicationContext, "app_update_check_now", ExistingWorkPolicy.REPLACE, kickoff, "UpdateScheduler")
            when (kickoffResult) {
                3 ->
                    Log.log(5, "UpdateScheduler", "Immediate update check skipped: WorkManager not ready")
                4 ->
                    Log.error("UpdateScheduler", "Immediate update check enqueue failed")
                else -> {}
            }
        }

        @JvmStatic
        fun cancelJob(job: SendChannel<*>) {
            job.close(null)
        }

        @JvmStatic
        suspend fun collectAndEmit(flow: FlowCollector<Any?>, channel: ReceiveChannel<Any?>, abortOnFailure: Boolean) {
            try {
                val iterator = channel.iterator()
                while (iterator.hasNext()) {
                    flow.emit(iterator.next())
                }
            } catch (err: Throwable) {
                if (abortOnFailure) {
                    // An existing CancellationException is reused as the cause. Any other error is
                    // wrapped in one so that cancel receives a CancellationException. The original
                    // error is rethrown unchanged either way.
                    var cause = err as? CancellationException
                    if (cause == null) {
                        cause = CancellationException("Channel was consumed, consumer had failed")
                        cause.initCause(err)
                    }
                    channel.cancel(cause)
                }
                throw err
            }

            if (abortOnFailure) {
                channel.cancel(null)
            }
        }

        @JvmStatic
        @Throws(WriterException::class)
        fun renderQrMatrix(widthPx: Int, heightPx: Int, image: String): BitGrid? {
            if (image.isEmpty()) {
                ErrorReporter.illegalArgument("Found empty contents")
                return null
            }

            if (widthPx < 0 || heightPx < 0) {
                throw IllegalArgumentException("Requested dimensions are too small: $widthPx" + "x" + heightPx)
            }

            val qrMatrix = Encoder.encode(image, ErrorCorrectionLevel.L, null).matrix
            if (qrMatrix != null) {
                val inputWidth = qrMatrix.width
                val inputHeight = qrMatrix.height
                val qrWidth = inputWidth + 8
                val qrHeight = inputHeight + 8
                val outputWidth = Math.max(widthPx, qrWidth)
                val outputHeight = Math.max(heightPx, qrHeight)
                // A 21-module code requested at 100 × 100 has qrWidth 29, giving scale 3 and
                // padding (100 - 63) / 2 = 18. A request of 0 × 0 gives a 29-pixel output at scale
                // 1 with padding 4, which is exactly the quiet zone.
                val multiple = minOf(outputWidth / qrWidth, outputHeight / qrHeight)
                val leftPadding = (outputWidth - inputWidth * multiple) / 2
                val topPadding = (outputHeight - inputHeight * multiple) / 2

                val matrix = BitGrid(outputWidth, outputHeight)

                var outputY = topPadding

                for (inputY in 0 until inputHeight) {
                    var outputX = leftPadding

                    for (inputX in 0 until inputWidth) {
                        if (qrMatrix.get(inputX, inputY).toInt() == 1) {
                            if (outputY < 0 || outputX < 0) {
                                ErrorReporter.illegalArgument("Left and top must be nonnegative")
                                return null
                            }
                            if (multiple <= 0 || multiple <= 0) {
                                ErrorReporter.illegalArgument("Height and width must be at least 1")
                                return null
                            }
                            val right = outputX + multiple
                            val bottom = outputY + multiple
                            if (bottom > matrix.height || right > matrix.width) {
                                ErrorReporter.illegalArgument("The region must fit inside the matrix")
                                return null
                            }
                            // Each dark module sets a multiple × multiple square of bits in the
                            // grid.
                            for (y in outputY until bottom) {
                                val offset = matrix.rowSize * y
                                for (x in outputX until right) {
                                    // Bits are packed 32 to a word, with rowSize words per row.
                                    // For example, x = 37 sets bit 5 of word 1 in row y.
                                    val index = x / 32 + offset
                                    matrix.bits[index] = matrix.bits[index] or (1 shl (x and 0x1f))
                                }
                            }
                        }

                        // The output position advances for light modules too, which keeps dark
                        // squares aligned to the module grid.
                        outputX += multiple
                    }

                    outputY += multiple
                }

                return matrix
            }

            org.apache.xml.security.stax.ext.ErrorsAndCallbacks.unreachable()
            return null
        }
    }
}
