/*
 * Document kinds identified by one-letter codes, with fromCode for reading stored codes and a
 * localized toString. isPostable splits the kinds into those that can be posted and those that
 * cannot.
 */
package app.enums;

import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum DocumentType2 implements CodedEnum {
    INVOICE("I", "Izlazni račun"),
    INCOMING_INVOICE("U", "Ulazni račun"),
    INCOMING_RETURN("P", "Povrat dobavljaču"),
    ISSUE_SLIP("Z", "Interna Izdatnica"),
    INTERNAL("D", "Izdatnica"),
    VKR("V", "Vkr"),
    CASH_RECEIPT("B", "Blagajniški prejemek"),
    TRAINING("T", "Obuka");

    /**
     * Each code is distinct, so every constant gets its own entry; a repeated code would silently
     * replace the earlier constant.
     */
    public static final HashMap<String, DocumentType2> byCode = new HashMap<>();
    static {
        for (DocumentType2 t : DocumentType2.values())
            byCode.put(t.getCode(), t);
    }

    public static DocumentType2 fromCode(String code) {
        return byCode.get(code);
    }

    public final String code, label;
    DocumentType2(String code, String label) {
        this.code = code;
        this.label = label;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        Resources res = PantheonRAApplication.instance.getResources();
        // INCOMING_RETURN gives "enum_incoming_return"; when that resource is missing, the
        // built-in label is shown.
        int id = res.getIdentifier("enum_" + super.toString().toLowerCase(Locale.US), "string", PantheonRAApplication.instance.getPackageName());
        if (id != 0) return res.getString(id);
        else return label;
    }

    /**
     * Returns true only for INVOICE, INCOMING_RETURN, INTERNAL and VKR; null and every other
     * constant give false.
     */
    public static boolean isPostable(DocumentType2 curType) {
        if (curType == null) return false;
        switch (curType) {
            case INVOICE:
            case INCOMING_RETURN:
            case INTERNAL:
            case VKR:
                return true;
            case INCOMING_INVOICE:
            case ISSUE_SLIP:
            case CASH_RECEIPT:
            case TRAINING:
            // The default also catches any constant added later, so a new kind is not postable
            // until it is listed above.
            default:
                return false;
        }
    }
}
