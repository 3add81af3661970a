/*
 * Lists the kinds of printer connection, each with a stable key and a fallback label. byKey maps
 * each key to its constant. getRelatedJobs collects the FiscalDevice values whose printerTypes
 * include this type. toString prefers a string resource whose name is built from the constant
 * name, and returns the label if no such resource exists.
 */
package app.enums;

import android.content.res.Resources;

import util.SoapPropertyHelper;
import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

public enum PrinterType implements CodedEnum {
    USB("USB", "USB pisač"),
    BT("BT", "Bluetooth pisač"),
    ETHERNET("ETHERNET","Ethernet pisač"),
    PDF("PDF","Pdf printer"),
    TERMINAL("TERMINAL","Terminal printer");

    /**
     * Filled in the static block, which runs only after every constant has been constructed; for
     * example, "BT" maps to BT.
     */
    public final static HashMap<String,PrinterType> byKey = new HashMap<>();

    static {
        for (int i = 0; i < PrinterType.values().length; i++) {
            PrinterType enumValue = PrinterType.values()[i];
            byKey.put(enumValue.key,enumValue);
        }
    }

    PrinterType(String key, String label) {
        this.key = key;
        this.label = label;
    }

    public final String key;
    public final String label;

    @Override
    public String getKey() {
        return key;
    }

    /**
     * Scans every FiscalDevice on each call and returns a new set, which is empty when no device
     * lists this type.
     */
    public HashSet<FiscalDevice> getRelatedJobs(){
        HashSet<FiscalDevice> result = new HashSet<>();
        for (FiscalDevice value : Arrays.asList(FiscalDevice.values())) {
            if(value.printerTypes.contains(this)) {
                result.add(value);
            }
        }
        return result;
    }


    @Override
    public String toString() {
        Resources resources = PantheonRAApplication.instance.getResources();
        StringBuilder builder = new StringBuilder("enum_");
        int resourceId = resources.getIdentifier(SoapPropertyHelper.buildResourceName(super.toString(), Locale.US, builder), "string", PantheonRAApplication.instance.getPackageName());
        // getIdentifier returns 0 when no resource has that name, and the hardcoded label is used
        // instead.
        if(resourceId!=0){
            return resources.getString(resourceId);
        }else{
            return label;
        }
    }



}
