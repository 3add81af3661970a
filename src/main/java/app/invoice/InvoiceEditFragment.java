/*
 * Edits a single invoice line, or an order line copied into an invoice line, through a numeric
 * keypad and an optional connected scale. The item id comes from the arguments or saved state, and
 * onCreateView loads the item and its product and wires the keypad. Typed values pass through
 * itemChanged, which parses them for the active mode and applies them with the shared
 * InvoiceCalculator. refreshViews then redraws the labels and hands the item to the host through
 * addItem. The scale path runs in the opposite direction: onResume registers this fragment as the
 * service listener, stable weight frames become quantities in onScaleWeight, and the current price
 * is pushed back with sendPriceToScale.
 */
package app.invoice;

import androidx.activity.result.contract.ActivityResultContracts;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.billing.InvoiceCalculator;
import app.background.TaskRunnable;
import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.syratra.CursorUtils;
import app.dialog.DialogClickListener;
import app.dialog.NoteDialogFragment;
import app.dialog.YesNoDialogListener;
import app.enums.LabelModel;
import app.fiscal2.CloudJsonException;
import app.fiscal2.MoneyAmount;
import app.logic.BusinessHelper;
import app.print.ScaleCallback;
import app.print.ScaleConnection;
import app.print.ScaleFrame;
import app.product3.ResultDispatcher;
import app.tasks.DelayedRunnable;
import app.util.AppUtils;
import app.util.FormatUtils;
import app.util.TagStorageFragment;
import app.util.ViewUtil;

import eu.ralsaren.pantheonra.ScaleService;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoiceItem;
import eu.ralsaren.pantheonra.entity.Measure;
import eu.ralsaren.pantheonra.entity.OrderItem;
import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.monitor.Log;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;

import si.a1.blagajna.R;

/**
 * Receives scale status and frames through ScaleCallback. Dialog results reach it through
 * YesNoDialogListener, and each result is matched to its dialog by the dialog's tag.
 */
public class InvoiceEditFragment extends Fragment implements ScaleCallback, YesNoDialogListener
{

    /**
     * Set in onAttach and cleared in onDetach. itemChanged and onDateRangeConfirmed check it for
     * null, but refreshViews calls addItem directly, so refreshViews needs the fragment to be
     * attached.
     */
    public InvoiceEditListener listener;
    /**
     * Assigned only from saved state in onCreateView, so a fragment built by newInstance starts
     * with false. When true, the loaded id is an OrderItem id and the delivery toggle is shown.
     */
    public boolean orderMode;
    public View rootView;
    /**
     * True between onResume and onPause. onScaleWeight ignores stable frames while it is false.
     */
    public boolean scaleActive = false;
    /**
     * The user's choice to switch the scale off. While it is true, isScaleInUse returns false.
     * onPause stores it in slot 1 of the TagStorageFragment, and onCreate reads it back, so it
     * survives recreation.
     */
    public boolean scaleLocked = false;
    public InvoiceItem invoiceItem;
    public ImageView barcodeScanView;
    public ImageButton createProductButton;
    /**
     * Every quantity, price and discount change goes through this one calculator instance.
     */
    public final InvoiceCalculator itemEditor = CursorUtils.getInvoiceCalculator();
    public TextView keypadText;
    public Button digit1Button, digit2Button, digit3Button, digit4Button, digit5Button, digit6Button, digit7Button, digit8Button, digit9Button, digit0Button, decimalButton, plusButton, minusButton;
    /**
     * Groups thousands and keeps at most three decimals, so 1234.5 is shown as "1,234.5" in an
     * English locale.
     */
    public final DecimalFormat itemDF = new DecimalFormat("#,###.###");
    /**
     * Set to mode_Quantity at the end of onCreateView. setButtonsEnabled enables plus and minus
     * only when it is 0, mode_Quantity or mode_Discount.
     */
    public int keypadMode;
    /**
     * Read from the arguments in onCreate. Together with the warehouse_block_negative setting, it
     * makes setQuantity check stock before a change.
     */
    public boolean checkStorage = false;
    /**
     * Overwritten by every newInstance call, so it holds the most recently created fragment.
     */
    public static InvoiceEditFragment instance;

    private final int mode_Quantity = 1, mode_Discount = 3;
    /**
     * Loaded as a side effect of the null check in onCreateView. refreshViews, setQuantity,
     * onScaleWeight and isScaleInUse all dereference it.
     */
    public Product product;
    public ToggleButton quantityToggle, discountToggle, priceToggle, deliveryToggle;
    public ImageButton deleteButton;
    public View enterButton;
    public TextView noteView;

    private static final String PARAM_ITEM_ID = "itemId";
    private static final String PARAM_CHECK_STORAGE = "checkStorage";

    /**
     * Not assigned in this class and may be null. Each use here either checks it first or goes
     * through isScaleInUse, which does.
     */
    public ScaleService scaleService;

    /**
     * Registered during field initialization, that is, while the fragment is being constructed.
     * The Activity Result API requires registration before the fragment is started.
     */
    public final ActivityResultLauncher resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ResultDispatcher(this, 4));

    /**
     * Each of these listeners is built with this fragment and its own integer code. Some are
     * shared by several buttons: keypadListener serves all eleven digit and decimal buttons, and
     * modeListener serves the four mode toggles.
     */
    public final DialogClickListener dialogListener = new DialogClickListener(this, 8);
    public final KeypadClickListener keypadListener = new KeypadClickListener(this, 9);
    public final KeypadClickListener enterListener = new KeypadClickListener(this, 0);
    public final KeypadClickListener modeListener = new KeypadClickListener(this, 1);
    public final KeypadClickListener deleteListener = new KeypadClickListener(this, 2);

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of InvoiceEditFragment.
     */
    public static InvoiceEditFragment newInstance(long itemId, boolean checkStorage)
    {
        // Both values go into the arguments so they survive recreation. onCreate reads
        // checkStorage, and onCreateView reads the item id only when there is no saved state.
        instance = new InvoiceEditFragment();
        Bundle arguments = new Bundle();
        arguments.putLong(PARAM_ITEM_ID, itemId);
        arguments.putBoolean(PARAM_CHECK_STORAGE, checkStorage);
        instance.setArguments(arguments);
        return instance;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        try
        {
            // The host activity must implement InvoiceEditListener, or the attach fails.
            listener = (InvoiceEditListener) context;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(getTargetFragment() + " must implement IInvoiceEditListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Assumes the arguments are present, so the fragment must be created through newInstance.
        checkStorage = getArguments().getBoolean(PARAM_CHECK_STORAGE);
        TagStorageFragment mScaleLock = TagStorageFragment.getOrCreate(getParentFragmentManager());
        // On a first start slot 1 holds nothing yet, and the null check leaves scaleLocked at
        // false instead of unboxing a missing value.
        if (mScaleLock.getTags(1) != null)
        {
            scaleLocked = mScaleLock.getTags(1);
        }
        // The scale menu appears only when the configured model code is recognized and a scale
        // address is set.
        if (LabelModel.BY_CODE.get(ConfigStore.getString("scale_model")) != null && !TextUtils.isEmpty(ConfigStore.getString("scale_address")))
        {
            setHasOptionsMenu(true);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Item id 4 is the id onOptionsItemSelected looks for. Because it is never shown as an
        // action, it sits in the overflow menu.
        menu.add(0, 4, 10, R.string.label_scale)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() != 4)
        {
            return super.onOptionsItemSelected(item);
        }
        // Passes the opposite of the current lock to the dialog. The dialog's result comes back
        // through onNegative or onDateRangeConfirmed, which recognize it by the "scale_switch" tag
        // and set scaleLocked to true or false.
        boolean status = !scaleLocked;
        ScaleDialogFragment dialog = new ScaleDialogFragment();
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_AppCompat_Light_Dialog);
        Bundle args = new Bundle();
        args.putBoolean("status", status);
        dialog.setArguments(args);
        dialog.setTargetFragment(this, 1);
        dialog.show(getParentFragmentManager(), "scale_switch");
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Long invoiceItemId;

        if (savedInstanceState != null)
        {
            // Restore the edited item after recreation.
            orderMode = savedInstanceState.getBoolean("isOrder");
            // onSaveInstanceState writes -1 when the item had no id, so that value is what gets
            // looked up here.
            invoiceItemId = savedInstanceState.getLong("invoiceId");

        }
        else
        {
            Bundle arguments = getArguments();
            invoiceItemId = arguments.getLong(PARAM_ITEM_ID);
        }


        // Copies the order line into a new InvoiceItem so the rest of the fragment works on a
        // single type. quantityToDeliver maps to quantityToBeDelivered, and scale_locked is not
        // copied. Edits change this copy, which is the object later passed to addItem.
        if (orderMode)
        {
            OrderItem orderItem = OrderItem.get(invoiceItemId);
            invoiceItem = null;
            if (orderItem != null)
            {
                invoiceItem = new InvoiceItem();
                invoiceItem.id = orderItem.id;
                invoiceItem.invoice_id = orderItem.order_id;
                invoiceItem.invoice_item_uid = orderItem.order_item_uid;
                invoiceItem.product_id = orderItem.product_id;
                invoiceItem.tax_group_id = orderItem.tax_group_id;
                invoiceItem.product_name = orderItem.product_name;
                invoiceItem.quantity = orderItem.quantity;
                invoiceItem.original_price = orderItem.original_price;
                invoiceItem.original_price_fee = orderItem.original_price_fee;
                invoiceItem.original_price_with_tax = orderItem.original_price_with_tax;
                invoiceItem.original_price_commission = orderItem.original_price_commission;
                invoiceItem.price = orderItem.price;
                invoiceItem.price_with_tax = orderItem.price_with_tax;
                invoiceItem.discount_factor = orderItem.discount_factor;
                invoiceItem.total_price_with_tax = orderItem.total_price_with_tax;
                invoiceItem.tax_factor = orderItem.tax_factor;
                invoiceItem.measure_ref = orderItem.measure_ref;
                invoiceItem.anPrice = orderItem.anPrice;
                invoiceItem.acNote = orderItem.acNote;
                invoiceItem.quantity_delivered = orderItem.quantity_delivered;
                invoiceItem.quantityToBeDelivered = orderItem.quantityToDeliver;
            }
        }
        else
        {
            invoiceItem = InvoiceItem.get(invoiceItemId);
        }

        // we need invoiceItem and product
        if (invoiceItem == null || invoiceItem.product_id == null || (product = Product.get(invoiceItem.product_id)) == null)
        {
            // placeholder view when the item or its product is missing
            rootView = new View(inflater.getContext());
            // Posting defers the runnable until after this view is attached. In this case every
            // widget field stays null, so refreshViews and setButtonsEnabled must not run, and
            // onResume returns early.
            rootView.post(new DelayedRunnable(this, 18));
            return rootView;
        }


        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_invoice_edit, container, false);

        keypadText = rootView.findViewById(R.id.textKeypad);
        discountToggle = rootView.findViewById(R.id.buttonC3);
        quantityToggle = rootView.findViewById(R.id.buttonC1);
        deliveryToggle = rootView.findViewById(R.id.buttonC4);
        priceToggle = rootView.findViewById(R.id.buttonC2);
        noteView = rootView.findViewById(R.id.note);
        barcodeScanView = rootView.findViewById(R.id.barcodeScan);
        View removeButton = rootView.findViewById(R.id.buttonRemove);

        removeButton.setOnClickListener(new KeypadClickListener(this, 3));

        TextView nameView = rootView.findViewById(R.id.textViewName);
        if (nameView != null)
        {
            // String.valueOf turns a missing name into the text "null" instead of throwing.
            nameView.setText(String.valueOf(invoiceItem.product_name));
        }

        deleteButton = rootView.findViewById(R.id.buttonDel);
        deleteButton.setOnClickListener(deleteListener);

        digit1Button = rootView.findViewById(R.id.buttonN1);
        digit2Button = rootView.findViewById(R.id.buttonN2);
        digit3Button = rootView.findViewById(R.id.buttonN3);
        digit4Button = rootView.findViewById(R.id.buttonN4);
        digit5Button = rootView.findViewById(R.id.buttonN5);
        digit6Button = rootView.findViewById(R.id.buttonN6);
        digit7Button = rootView.findViewById(R.id.buttonN7);
        digit8Button = rootView.findViewById(R.id.buttonN8);
        digit9Button = rootView.findViewById(R.id.buttonN9);
        digit0Button = rootView.findViewById(R.id.buttonN0);
        decimalButton = rootView.findViewById(R.id.buttonDecimal);
        plusButton = rootView.findViewById(R.id.buttonT4);
        minusButton = rootView.findViewById(R.id.buttonT5);
        createProductButton = rootView.findViewById(R.id.buttonCreateDynamicProduct);


        // setButtonsEnabled never touches the delete button, so it stays disabled through the rest
        // of setup.
        deleteButton.setEnabled(false);

        // add / subtract
        plusButton.setText("+");
        plusButton.setEnabled(true);
        // The boolean selects the direction: true for plus, false for minus.
        plusButton.setOnClickListener(new InvoiceItemClickListener(this, true));

        minusButton.setText("-");
        minusButton.setEnabled(true);
        minusButton.setOnClickListener(new InvoiceItemClickListener(this, false));

        // Each call looks the button up again by id, enables it and attaches the shared
        // keypadListener.
        bindKeypadButton(rootView, R.id.buttonN0);
        bindKeypadButton(rootView, R.id.buttonN1);
        bindKeypadButton(rootView, R.id.buttonN2);
        bindKeypadButton(rootView, R.id.buttonN3);
        bindKeypadButton(rootView, R.id.buttonN4);
        bindKeypadButton(rootView, R.id.buttonN5);
        bindKeypadButton(rootView, R.id.buttonN6);
        bindKeypadButton(rootView, R.id.buttonN7);
        bindKeypadButton(rootView, R.id.buttonN8);
        bindKeypadButton(rootView, R.id.buttonN9);
        bindKeypadButton(rootView, R.id.buttonDecimal);

        // "quantity", "price" and "discount" are the same strings itemChanged branches on.
        // itemChanged has no branch for "delivery".
        quantityToggle.setTag("quantity");
        quantityToggle.setEnabled(true);
        quantityToggle.setOnClickListener(modeListener);

        priceToggle.setTag("price");
        priceToggle.setEnabled(true);
        priceToggle.setOnClickListener(modeListener);

        discountToggle.setTag("discount");
        discountToggle.setEnabled(true);
        discountToggle.setOnClickListener(modeListener);

        deliveryToggle.setTag("delivery");
        deliveryToggle.setEnabled(true);
        deliveryToggle.setOnClickListener(modeListener);
        // Delivery quantities exist only for order lines, so the toggle is hidden for invoices.
        if (!orderMode)
        {
            deliveryToggle.setVisibility(View.GONE);
        }

        enterButton = rootView.findViewById(R.id.buttonEnter);
        enterButton.setEnabled(true);
        enterButton.setOnClickListener(enterListener);

        rootView.findViewById(R.id.buttonScale).setOnClickListener(new KeypadClickListener(this, 4));
        // Decides between the plus and minus pair and the scale button. If a service already
        // exists, its last reading is then applied with retry false, so no follow-up check is
        // scheduled.
        updateScaleButtons(rootView);
        if (scaleService != null)
        {
            onScaleWeight(scaleService.lastReading, false);
        }

        Button closeButton = (Button) rootView.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new KeypadClickListener(this, 5));


        // With focus disabled, a tap runs the click listener instead of opening the keyboard on
        // the note.
        noteView.setFocusable(false);
        noteView.setOnClickListener(new KeypadClickListener(this, 6));
        noteView.setText(invoiceItem.acNote);

        // Disabled here and re-enabled only after keypadMode is set. setButtonsEnabled reads
        // keypadMode, which is still 0 at this point, to decide about plus and minus.
        setButtonsEnabled(false);

        // refreshViews ends with addItem, so opening the editor hands the item to the host once.
        refreshViews();

        // Tablet layouts relabel the price fields when prices are typed without tax.
        if (getResources().getBoolean(R.bool.tablet) && FiscalConfig.isInputPriceWithoutTax())
        {
            TextView priceSwitch = rootView.findViewById(R.id.price_switch);
            if (priceSwitch != null)
            {
                priceSwitch.setText(R.string.label_price_without_tax_register);
            }
        }

        if (getResources().getBoolean(R.bool.tablet) && FiscalConfig.isInputPriceWithoutTax())
        {
            TextView priceWithDiscount = rootView.findViewById(R.id.priceWithDiscount);
            if (priceWithDiscount != null)
            {
                priceWithDiscount.setText(R.string.label_with_discount_and_tax);
            }
        }

        // Defaults to true when the setting is absent. The camera permission is requested through
        // the activity with request code 100, so the result is delivered to the activity, not to
        // this fragment.
        if (ConfigStore.getBooleanOrDefault("is_software_barcode_scan", true))
        {
            barcodeScanView.setVisibility(View.VISIBLE);

            if (!AppUtils.hasPermission(Manifest.permission.CAMERA))
            {
                getActivity().requestPermissions(new String[]{Manifest.permission.CAMERA}, 100);
            }

            barcodeScanView.setOnClickListener(new KeypadClickListener(this, 7));
        }
        else
        {
            barcodeScanView.setVisibility(View.GONE);
        }

        if (Product.get(invoiceItem.product_id).isDynamicProduct())
        {
            createProductButton.setVisibility(View.VISIBLE);
        }
        else
        {
            createProductButton.setVisibility(View.GONE);
        }

        // The listener is attached even when the button is hidden.
        createProductButton.setOnClickListener(new KeypadClickListener(this, 8));
        quantityToggle.setChecked(true);

        // The enter button carries the active mode's tag, "quantity" at start, matching keypadMode
        // set on the next line.
        enterButton.setTag(quantityToggle.getTag());
        keypadMode = mode_Quantity;
        setButtonsEnabled(true);

        return rootView;
    }

    public void bindKeypadButton(View v, int id)
    {
        Button b = v.findViewById(id);
        b.setEnabled(true);
        b.setOnClickListener(keypadListener);
    }

    /**
     * When the scale is in use, plus and minus are hidden because the quantity comes from the
     * weight. The icon reflects the item's own scale_locked flag, not the fragment's scaleLocked.
     */
    public void updateScaleButtons(View rootView)
    {
        if (isScaleInUse())
        {
            ViewUtil.setViewVisibility(rootView, R.id.buttonT4, View.GONE);
            ViewUtil.setViewVisibility(rootView, R.id.buttonT5, View.GONE);
            ViewUtil.setViewVisibility(rootView, R.id.buttonScale, View.VISIBLE);
            ImageButton buttonScale = rootView.findViewById(R.id.buttonScale);
            if (invoiceItem.scale_locked)
            {
                buttonScale.setImageResource(R.drawable.scale_locked);
            }
            else
            {
                buttonScale.setImageResource(R.drawable.scale);
            }
        }
        else
        {
            ViewUtil.setViewVisibility(rootView, R.id.buttonT4, View.VISIBLE);
            ViewUtil.setViewVisibility(rootView, R.id.buttonT5, View.VISIBLE);
            ViewUtil.setViewVisibility(rootView, R.id.buttonScale, View.GONE);
        }
    }

    // the scale is used only when connected, not locked and the product is sold by scale
    public boolean isScaleInUse()
    {
        if (invoiceItem != null)
        {
            ScaleService service = scaleService;
            // All four conditions must hold. The product check assumes product was loaded, which
            // onCreateView guarantees whenever it returns the full layout.
            if (service != null && !scaleLocked && service.isConnected() && product.is_scale)
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Clearing the service listener stops frames from reaching this fragment while it is
        // paused. Saving the lock lets onCreate restore it after recreation.
        scaleActive = false;
        if (scaleService != null)
        {
            scaleService.listener = null;
        }
        TagStorageFragment mScaleLock = TagStorageFragment.getOrCreate(getParentFragmentManager());
        mScaleLock.setTags(1, scaleLocked);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // In the placeholder case the scale is not hooked up at all.
        if (invoiceItem == null || product == null)
        {
            return;
        }
        scaleActive = true;
        if (scaleService != null)
        {
            scaleService.listener = this;
            ScaleConnection scaleTmp = scaleService.scale;
            if (scaleTmp != null)
            {
                // Reattaches the connection to the service and its handler, then sends the current
                // price so the scale shows the item's price again.
                scaleTmp.attach(scaleService, scaleService.handler);
            }
        }
        sendPriceToScale();
    }

    @Override
    public Handler getHandler()
    {
        return null;
    }

    @Override
    public void onStatus(int status)
    {
        // Only status code 1 triggers a resend of the price. Other codes are ignored.
        if (status == 1)
        {
            sendPriceToScale();
        }
    }

    @Override
    public void onFrame(ScaleFrame frame)
    {
        // Frames pushed by the service use retry true, so onScaleWeight schedules a delayed
        // follow-up for stable readings.
        onScaleWeight(frame, true);
    }

    /**
     * Called when the fragment is no longer attached to its activity.  This
     * is called after {@link #onDestroy()}.
     */
    @Override
    public void onDetach()
    {
        super.onDetach();
        listener = null;
    }

    /**
     * The central path for applying a change. It parses the keypad text according to the mode,
     * updates invoiceItem through itemEditor, then refreshes the views, clears the keypad and
     * resends the price.
     */
    public void itemChanged(String mode)
    {
        // Without a view there is nothing to parse or redraw, but the item is still handed to the
        // host so the change is not lost.
        if (getView() == null)
        {
            Log.log(5, "InvoiceEditFragment", "itemChanged: getView() null, persisting item anyway");
            if (listener != null && invoiceItem != null)
            {
                listener.addItem(invoiceItem);
            }
            return;
        }

        // A note change bypasses the keypad entirely and skips the refresh.
        if (mode.equals("item_note"))
        {
            // save to item
            invoiceItem.acNote = noteView.getText().toString();
            listener.addItem(invoiceItem);
            return;
        }

        // For typed modes, empty keypad text means there is nothing to apply, so the method
        // returns without refreshing. "addItem" and "quantity_scale" skip this check.
        if (!mode.equals("addItem") && !mode.equals("quantity_scale"))
        {
            if (keypadText.getText().length() <= 0)
            {
                return;
            }
        }

        try
        {
            // While the scale is in use, a typed quantity is ignored. The mode then matches no
            // branch and only the refresh below runs. "addItem" and "quantity_scale" reach the
            // refresh the same way.
            boolean q = mode.equals("quantity");
            if (q && !isScaleInUse())
            {
                MoneyAmount quantityStr = new MoneyAmount(keypadText.getText().toString());
                setQuantity(quantityStr);
            }
            else if (mode.equals("price"))
            {
                // In net-price mode the gross price is computed only to compare it with the
                // commission price. The warning does not block the change, and the net value is
                // still applied. For example, with a commission price of 10.00, a net entry that
                // gives 9.50 gross shows the toast and is still set.
                if (FiscalConfig.isInputPriceWithoutTax())
                {
                    MoneyAmount priceWithoutTax = new MoneyAmount(keypadText.getText().toString());
                    if (priceWithoutTax.isNegative())
                    {
                        priceWithoutTax = MoneyAmount.ZERO;
                    }
                    MoneyAmount priceWithTax = this.itemEditor.calculateGrossPrice(invoiceItem.tax_group_id,
                            priceWithoutTax, invoiceItem.getOriginalExemptAmount(), invoiceItem.original_price_commission);
                    if (invoiceItem.original_price_commission != null && (priceWithTax.isLessThan(invoiceItem.original_price_commission)))
                    {
                        ViewUtil.showLongToastText(getString(R.string.toast_commision_price_warning2) + FormatUtils.formatMoneyWithCurrency(invoiceItem.original_price_commission) + "!");
                    }
                    this.itemEditor.applyPriceWithTax(invoiceItem, priceWithoutTax);
                }
                else
                {
                    // In gross-price mode, an entry below the commission price shows a warning and
                    // leaves the item unchanged. For example, with a commission price of 5.00,
                    // typing 4 changes nothing.
                    MoneyAmount priceWithTax = new MoneyAmount(keypadText.getText().toString());
                    if (invoiceItem.original_price_commission != null && (priceWithTax.isLessThan(invoiceItem.original_price_commission)))
                    {
                        ViewUtil.showLongToastText(getString(R.string.toast_commision_price_warning2) + FormatUtils.formatMoneyWithCurrency(invoiceItem.original_price_commission) + "!");
                    }
                    else
                    {
                        if (priceWithTax.isNegative())
                        {
                            priceWithTax = MoneyAmount.ZERO;
                        }
                        if (invoiceItem.original_price_commission != null && (priceWithTax.isLessThan(invoiceItem.original_price_commission)))
                        {
                            ViewUtil.showLongToastText(getString(R.string.toast_commision_price_warning3) + FormatUtils.formatMoneyWithCurrency(invoiceItem.original_price_commission) + "!");
                        }
                        else
                        {
                            this.itemEditor.applyOriginalPrice(invoiceItem, priceWithTax);
                        }
                    }
                }
            }
            else if (mode.equals("discount"))
            {
                // The discount is typed as a percentage and clamped to the range 0 to 1. For
                // example, typing 15 gives 0.15, which turns an original price of 20.00 into 17.00
                // before the commission check. Typing 150 is clamped to 1, which gives a price of
                // 0.
                MoneyAmount discount = new MoneyAmount(keypadText.getText().toString()).divide(MoneyAmount.ONE_HUNDRED);
                if (discount.isNegative())
                {
                    discount = MoneyAmount.ZERO;
                }
                else if (discount.isGreaterThan(1))
                {
                    discount = MoneyAmount.ONE;
                }

                MoneyAmount priceWithTax = invoiceItem.original_price_with_tax.multiply(BigDecimal.ONE.subtract(discount));
                if (invoiceItem.original_price_commission != null && (priceWithTax.isLessThan(invoiceItem.original_price_commission)))
                {
                    ViewUtil.showLongToastText(getString(R.string.toast_commision_price_warning3) + FormatUtils.formatMoneyWithCurrency(invoiceItem.original_price_commission) + "!");
                }
                else
                {
                    this.itemEditor.applyDiscount(invoiceItem, discount);
                }
            }
        }
        catch (NumberFormatException nfe)
        {
            // On a parse failure the method returns early, so the views are not refreshed and the
            // keypad text is kept. A CloudJsonException, by contrast, only shows its message and
            // still falls through to the refresh.
            Log.errorWithException("InvoiceEditFragment", "Error parsing number", nfe);

            ViewUtil.showShortToastResource(R.string.toast_error_prefix);
            return;
        }
        catch (CloudJsonException e)
        {
            ViewUtil.showShortToastMessage(e.getLocalizedMessage());
        }


        // The refresh hands the item to the host, so every applied change is passed on here.
        refreshViews();
        keypadText.setText("");
        sendPriceToScale();
    }

    public void sendPriceToScale()
    {
        // The log line runs even when no scale is in use, and it dereferences invoiceItem, so
        // invoiceItem must be set.
        Log.log(3, "registerEdit", "sending price to scale " + invoiceItem.price_with_tax);
        if (!isScaleInUse())
        {
            return;
        }
        try
        {
            // Failures only show a toast and are logged. The edit itself is already applied.
            scaleService.setWeight(invoiceItem.price_with_tax);
        }
        catch (IOException e)
        {
            ViewUtil.showShortToastMessage("Error communicating with scale");
            Log.debugWithException("Scale", "Error sending price to scale", e);
        }
    }

    /**
     * The steps run in a fixed order: rounding for whole-unit products, clamping negatives unless
     * they are allowed, the optional stock check, and finally applying the value with itemEditor.
     */
    public void setQuantity(MoneyAmount quantityStr)
    {
        if (product.is_whole)
        {
            quantityStr = quantityStr.roundToInteger();
        }

        if (quantityStr.isNegative() && !ConfigStore.getBoolean("allowNegativeQty"))
        {
            quantityStr = MoneyAmount.ZERO;
        }

        if (checkStorage && ConfigStore.getBoolean("warehouse_block_negative"))
        {
            Invoice inv = Invoice.get(invoiceItem.invoice_id);
            // The stock check works on the difference, not the new total. For example, going from
            // 3 to 5 checks +2. If +2 is short while 0 is not, the quantity stays at 3. A
            // decrease, or a product that is already short at 0, shows the toast but keeps the
            // requested value.
            MoneyAmount newQuantity = quantityStr.subtract(invoiceItem.quantity);
            if (BusinessHelper.getProductWarehouseStatus(product, newQuantity, inv) == 1)
            {
                ViewUtil.showShortToast(R.string.toast_not_enough_stock);
                // keep the current quantity when only the increase runs short of stock
                if (newQuantity.isGreaterThan(0) && BusinessHelper.getProductWarehouseStatus(product, MoneyAmount.ZERO, inv) != 1)
                {
                    quantityStr = invoiceItem.quantity;
                }
            }
        }

        try
        {
            // The allowNegativeQty setting chooses which calculator method applies the quantity.
            if (ConfigStore.getBoolean("allowNegativeQty"))
            {
                itemEditor.applyItemQuantity(invoiceItem, quantityStr);
            }
            else
            {
                itemEditor.setItemQuantity(invoiceItem, quantityStr);
            }
        }
        catch (CloudJsonException e)
        {
            ViewUtil.showShortToastMessage(e.getLocalizedMessage());
        }
    }

    /**
     * Requires the full layout and a loaded product. The quantity label gets the measure's
     * reference appended, the original price follows the net or gross input setting, and the
     * current price is always shown with tax.
     */
    public void refreshViews()
    {
        Measure measure = Measure.get(product.measure_id);
        TextView quantityView = rootView.findViewById(R.id.textViewQuantity);

        if (quantityView != null)
        {
            quantityView.setText(itemDF.format(this.invoiceItem.quantity) + (this.invoiceItem.quantity == null ? "" : (" " + measure.measure_ref)));
        }

        TextView originalPriceView = rootView.findViewById(R.id.textViewPriceOriginal);

        if (originalPriceView != null)
        {
            if (FiscalConfig.isInputPriceWithoutTax())
            {
                originalPriceView.setText(FormatUtils.formatMoney(invoiceItem.original_price));
            }
            else
            {
                originalPriceView.setText(FormatUtils.formatMoney(invoiceItem.original_price_with_tax));
            }
        }

        TextView priceView = rootView.findViewById(R.id.textViewPrice);

        if (priceView != null)
        {
            priceView.setText(FormatUtils.formatMoney(invoiceItem.price_with_tax));
        }

        // Shows between two and four decimals, so 12.5 becomes "12.50%" and 33.33333 becomes
        // "33.3333%".
        DecimalFormat df = new DecimalFormat();
        df.setMinimumFractionDigits(2);
        df.setMaximumFractionDigits(4);

        TextView discountView = rootView.findViewById(R.id.textViewDiscount);
        if (discountView != null)
        {
            discountView.setText(df.format(invoiceItem.getDiscountPercentage()) + "%");
        }

        TextView nameView = rootView.findViewById(R.id.textViewName);
        if (nameView != null)
        {
            nameView.setText(String.valueOf(this.invoiceItem.product_name));
        }
        // Every refresh hands the updated item to the host.
        listener.addItem(invoiceItem);
    }

    @Override
    public void onPositive(DialogFragment dialog)
    {

    }

    @Override
    public void onCancelled(DialogFragment dialog)
    {
    }

    @Override
    public void onNegative(DialogFragment dialog)
    {
        // A negative answer in the scale dialog turns the scale off, and updateScaleButtons brings
        // back plus and minus.
        if ("scale_switch".equals(dialog.getTag()))
        {
            this.scaleLocked = true;
            updateScaleButtons(getView());
        }
    }

    @Override
    public void onDateRangeConfirmed(DialogFragment dialog)
    {
        // Confirming the scale dialog turns the scale back on, applies the last reading and
        // resends the price. Confirming the note dialog copies its text into the item and hands
        // the item to the host.
        if ("scale_switch".equals(dialog.getTag()))
        {
            this.scaleLocked = false;
            updateScaleButtons(getView());
            if (scaleService != null)
            {
                onScaleWeight(scaleService.lastReading, false);
            }
            sendPriceToScale();
        }
        else if ("tagNote".equals(dialog.getTag()))
        {
            //set the note to the edit item and set the text view accordingly
            invoiceItem.acNote = ((NoteDialogFragment) dialog).getNoteText();
            noteView.setText(invoiceItem.acNote);
            if (listener != null)
            {
                listener.addItem(invoiceItem);
            }
        }
    }

    /**
     * Only stable frames with a weight count, and only while the fragment is resumed.
     */
    public void onScaleWeight(ScaleFrame frame, boolean retry)
    {
        if (frame == null || !isScaleInUse())
        {
            return;
        }
        if (frame.stable != null && frame.stable)
        {
            if (frame.weight == null)
            {
                return;
            }
            if (!scaleActive)
            {
                return;
            }
            Measure measure = Measure.get(product.measure_id);
            // The raw weight is divided by the measure's quantity times 1000. For example, a
            // reading of 1250 with a measure quantity of 1 gives 1.25.
            MoneyAmount mAmount = new MoneyAmount(frame.weight.intValue());
            MoneyAmount divisor;
            divisor = measure.quantity.multiply(new MoneyAmount(1000));
            MoneyAmount weight = mAmount.divide(divisor);
            // Readings below 0.001 count as zero. Values above 100000 are capped at 99999.99.
            if (weight.isLessThan(0.001))
            {
                weight = MoneyAmount.ZERO;
            }
            if (weight.isGreaterThan(100000))
            {
                weight = new MoneyAmount(99999.99);
            }
            // The quantity is updated only when it actually differs, the view exists and the item
            // is not locked against scale input. The "quantity_scale" mode skips the empty-keypad
            // check, so the refresh and the price resend still run.
            if (!invoiceItem.quantity.equals(weight) && getView() != null && !invoiceItem.scale_locked)
            {
                Log.log(3, "registerEdit", "new weight received: " + weight);
                setQuantity(weight);
                itemChanged("quantity_scale");
            }
            if (retry)
            {
                // new Handler() uses the current thread's looper. The follow-up task runs 750 ms
                // later with the weight just computed.
                Handler handler = new Handler();
                handler.postDelayed(new TaskRunnable(16, this, weight), 750);
            }
        }
    }

    public static void showDeleteConfirm(InvoiceEditFragment onYesNoDialogConsumer)
    {
        DialogClickListener listener = onYesNoDialogConsumer.dialogListener;
        // Without a view there is no context for the dialog, so nothing is shown.
        if (onYesNoDialogConsumer.getView() == null)
        {
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(onYesNoDialogConsumer.getView().getContext())
                .setMessage(onYesNoDialogConsumer.getString(R.string.dialog_delete_confirm))
                .setPositiveButton(R.string.dialog_yes, listener)
                .setNegativeButton(R.string.dialog_no, listener)
                .create();
        dialog.show();
        // getButton returns the buttons only after show(), so the colors are set afterwards.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        if (invoiceItem != null && invoiceItem.id != null)
        {
            // Stores -1 when the item is missing or has no id. onCreateView reads the id and
            // orderMode back under the same keys.
            outState.putLong("invoiceId", invoiceItem.id);
        }
        else
        {
            outState.putLong("invoiceId", -1);
        }
        outState.putBoolean("isOrder", orderMode);
    }


    /**
     * Must run after the buttons are found in onCreateView. keypadMode is set only to
     * mode_Quantity in this class, so a true value enables plus and minus.
     */
    public void setButtonsEnabled(boolean value)
    {
        digit0Button.setEnabled(value);
        digit1Button.setEnabled(value);
        digit2Button.setEnabled(value);
        digit3Button.setEnabled(value);
        digit4Button.setEnabled(value);
        digit5Button.setEnabled(value);
        digit6Button.setEnabled(value);
        digit7Button.setEnabled(value);
        digit8Button.setEnabled(value);
        digit9Button.setEnabled(value);
        enterButton.setEnabled(value);
        decimalButton.setEnabled(value);

        if (value && (keypadMode == 0 || keypadMode == mode_Quantity || keypadMode == mode_Discount))
        {
            plusButton.setEnabled(true);
            minusButton.setEnabled(true);
        }
        else
        {
            plusButton.setEnabled(false);
            minusButton.setEnabled(false);
        }
    }

}
