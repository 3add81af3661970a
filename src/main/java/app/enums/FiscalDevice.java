package app.enums;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Set;

/**
 * The receipt printer models the program drives, each with the printer interfaces it connects
 * through; stored in the setting "printer_type" by its code.
 */
public enum FiscalDevice implements CodedEnum {
    OCPP_M05("OCPP_M05", "OCPP M05", EnumSet.of(PrinterType.BT, PrinterType.USB, PrinterType.ETHERNET)),
    ASSECO_ICT220("ASSECO_ICT220", "Asseco iCT220", EnumSet.of(PrinterType.ETHERNET)),
    SUNMI("SUNMI", "Sunmi", EnumSet.of(PrinterType.TERMINAL)),
    DORVOVAN("DORVOVAN", "Dorvovan", EnumSet.of(PrinterType.TERMINAL));

    public static final HashMap<String, FiscalDevice> byCode = new HashMap<>();

    static {
        for (FiscalDevice d : values())
            byCode.put(d.code, d);
    }

    public final String code;
    public final String label;
    public final Set<PrinterType> printerTypes;

    FiscalDevice(String code, String label, Set<PrinterType> printerTypes) {
        this.code = code;
        this.label = label;
        this.printerTypes = printerTypes;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        return label;
    }
}
