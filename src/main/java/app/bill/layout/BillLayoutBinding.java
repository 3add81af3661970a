/*
 * Holds direct references to every view of the printer settings layout, so the settings screen
 * reads and writes them through fields instead of repeated lookups. Each field is final and set
 * only by the constructor. The class does no lookup itself, so whoever builds it decides which
 * view goes into which field, and a field is null if null is passed.
 */
package app.bill.layout;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

/** The views of the printer settings layout (fragment_config_printer_detail), looked up once. */
public final class BillLayoutBinding {
    public final ScrollView root;
    public final EditText billFooter;
    public final EditText billHeader;
    public final ImageView billLogo;
    public final Switch billLogoCenter;
    public final Button buttonDetectPrinter;
    /**
     * An ImageView, not a Button, so only View and ImageView methods apply to it.
     */
    public final ImageView buttonPath;
    public final Button buttonTestPrint;
    public final Switch cutter;
    public final SeekBar doubleWaitTime;
    public final TextView doubleWaitTimeLabel;
    public final Switch drawer;
    /**
     * feed and doubleWaitTime are SeekBars, whose values are ints read with getProgress().
     */
    public final SeekBar feed;
    /**
     * A LinearLayout container, separate from billHeader, which is the editable text.
     */
    public final LinearLayout header;
    public final EditText ipAddress;
    public final LinearLayout ipAddressAndPort;
    /**
     * The CheckBox view itself, not a boolean; its state is read with isChecked().
     */
    public final CheckBox isAutoselectEnabled;
    public final LinearLayout layoutDetectPrinter;
    public final LinearLayout layoutScanPayQr;
    public final Switch moreDetails;
    public final EditText port;
    public final Switch printerAlwaysDouble;
    public final Switch printerHr;
    public final Spinner printerInterface;
    public final Spinner printerModel;
    /**
     * A plain TextView, unlike the EditText fields, so the user cannot type into it by default.
     */
    public final TextView printerSavePath;
    public final Switch printerSaveYn;
    public final TextView printerStatus;
    public final Spinner printerType;
    public final TextView testPrintStatus;
    public final Switch useScanPayQr;

    /**
     * Each argument goes straight into the field of the same name, without checks. After root, the
     * parameters run in alphabetical order of name. Eight are Switches, four are EditTexts and
     * four are TextViews, so swapping two of one type still compiles but binds the wrong view to
     * the field.
     */
    public BillLayoutBinding(ScrollView root, EditText billFooter, EditText billHeader, ImageView billLogo, Switch billLogoCenter, Button buttonDetectPrinter, ImageView buttonPath, Button buttonTestPrint, Switch cutter, SeekBar doubleWaitTime, TextView doubleWaitTimeLabel, Switch drawer, SeekBar feed, LinearLayout header, EditText ipAddress, LinearLayout ipAddressAndPort, CheckBox isAutoselectEnabled, LinearLayout layoutDetectPrinter, LinearLayout layoutScanPayQr, Switch moreDetails, EditText port, Switch printerAlwaysDouble, Switch printerHr, Spinner printerInterface, Spinner printerModel, TextView printerSavePath, Switch printerSaveYn, TextView printerStatus, Spinner printerType, TextView testPrintStatus, Switch useScanPayQr) {
        this.root = root;
        this.billFooter = billFooter;
        this.billHeader = billHeader;
        this.billLogo = billLogo;
        this.billLogoCenter = billLogoCenter;
        this.buttonDetectPrinter = buttonDetectPrinter;
        this.buttonPath = buttonPath;
        this.buttonTestPrint = buttonTestPrint;
        this.cutter = cutter;
        this.doubleWaitTime = doubleWaitTime;
        this.doubleWaitTimeLabel = doubleWaitTimeLabel;
        this.drawer = drawer;
        this.feed = feed;
        this.header = header;
        this.ipAddress = ipAddress;
        this.ipAddressAndPort = ipAddressAndPort;
        this.isAutoselectEnabled = isAutoselectEnabled;
        this.layoutDetectPrinter = layoutDetectPrinter;
        this.layoutScanPayQr = layoutScanPayQr;
        this.moreDetails = moreDetails;
        this.port = port;
        this.printerAlwaysDouble = printerAlwaysDouble;
        this.printerHr = printerHr;
        this.printerInterface = printerInterface;
        this.printerModel = printerModel;
        this.printerSavePath = printerSavePath;
        this.printerSaveYn = printerSaveYn;
        this.printerStatus = printerStatus;
        this.printerType = printerType;
        this.testPrintStatus = testPrintStatus;
        this.useScanPayQr = useScanPayQr;
    }
}
