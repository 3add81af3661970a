/*
 * Describes a single label-printer model whose code and display text are fixed strings, not
 * fields. BY_CODE therefore holds only "G30" mapped to G30, and toString never consults resources.
 */
package app.enums;

import java.util.HashMap;

public enum LabelModel implements CodedEnum {
    G30;

    public static final HashMap<String, LabelModel> BY_CODE;

    static {
        int i;
        BY_CODE = new HashMap();
        for (i = 0; i < LabelModel.values().length; ++i) {
            LabelModel labelModel = LabelModel.values()[i];
            BY_CODE.put(labelModel.getCode(), labelModel);
        }
    }

    @Override
    public String getCode() {
        return "G30";
    }

    @Override
    public String toString() {
        return "Libela G30";
    }
}
