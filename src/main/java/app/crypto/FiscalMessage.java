/*
 * Holds one fiscal message: a kind fixed at construction, a MessageHeader chosen by that kind, and
 * a growing array of name/value items whose element type also depends on the kind. Kind 0 stores
 * items as ItemSurcharge and every other kind as TaxpayerInfo. addItem and toString cast by kind,
 * while getFirstItem always assumes TaxpayerInfo, so an array of the wrong type assigned directly
 * to items breaks these casts. The remaining text fields hold the note, the reference and the raw
 * request and response bodies.
 */
package app.crypto;

import app.device2.TaxpayerInfo;

import java.util.Arrays;

public abstract class FiscalMessage {
    public final int kind;
    /**
     * Always a MessageHeader built in the constructor, with id and date left null; it is typed
     * Object, so readers cast it.
     */
    public final Object header;
    public String reference;
    public Object[] items;
    public String note;
    /** The request and response texts as sent and received. */
    public String requestBody;
    public String responseBody;

    /**
     * Kind 1 gets MessageHeader(1); every other kind, including 0, gets MessageHeader(0).
     */
    public FiscalMessage(int kind) {
        this.kind = kind;
        switch (kind) {
            case 1: {
                MessageHeader header = new MessageHeader(1);
                header.messageId = null;
                header.dateTime = null;
                this.header = header;
                break;
            }
            default: {
                MessageHeader header = new MessageHeader(0);
                header.messageId = null;
                header.dateTime = null;
                this.header = header;
                break;
            }
        }
    }

    /**
     * Trims both strings, keeping null as null. Each call appends one item by copying into an
     * array one element longer, so n calls copy O(n²) elements in total; the first call creates a
     * one-element array. For kinds other than 0, name becomes taxId and value becomes name; for
     * example, (" 12 ", " b ") stores taxId 12 and name b.
     */
    public final void addItem(String name, String value) {
        switch (kind) {
            case 0: {
                String trimmedName = name == null ? null : name.trim();
                String trimmedValue = value != null ? value.trim() : null;

                ItemSurcharge kv = new ItemSurcharge();
                kv.name = trimmedName;
                kv.value = trimmedValue;
                ItemSurcharge[] kvArr = (ItemSurcharge[]) items;
                if (kvArr == null) {
                    items = new ItemSurcharge[]{kv};
                } else {
                    ItemSurcharge[] extended = Arrays.copyOf(kvArr, kvArr.length + 1);
                    items = extended;
                    extended[extended.length - 1] = kv;
                }
                return;
            }
            default: {
                String trimmedName = name == null ? null : name.trim();
                String trimmedValue = value != null ? value.trim() : null;

                TaxpayerInfo asoc = new TaxpayerInfo();
                asoc.taxId = trimmedName;
                asoc.name = trimmedValue;
                TaxpayerInfo[] vezaArr = (TaxpayerInfo[]) items;
                if (vezaArr == null) {
                    items = new TaxpayerInfo[]{asoc};
                } else {
                    TaxpayerInfo[] extended = Arrays.copyOf(vezaArr, vezaArr.length + 1);
                    items = extended;
                    extended[extended.length - 1] = asoc;
                }
                return;
            }
        }
    }

    /**
     * Returns null when there are no items. It casts to TaxpayerInfo[] whatever the kind, so with
     * kind 0 and items present it throws ClassCastException.
     */
    public TaxpayerInfo getFirstItem() {
        TaxpayerInfo[] vezaArr = (TaxpayerInfo[]) items;
        if (vezaArr == null || vezaArr.length <= 0) {
            return null;
        }
        return vezaArr[0];
    }

    /**
     * Appends " G(name, value)" per item to the header's own text. For example, surcharges (a,1)
     * and (b,2) give the header text followed by " G(a, 1) G(b, 2)"; null strings print as null.
     */
    @Override
    public String toString() {
        switch (kind) {
            case 0:
                String surchargesText = "";
                ItemSurcharge[] itemSurcharges = (ItemSurcharge[]) items;
                if (itemSurcharges != null) {
                    for (ItemSurcharge kv : itemSurcharges) {
                        surchargesText = surchargesText + " G(" + kv.name + ", ";
                        surchargesText = surchargesText + kv.value + ")";
                    }
                }
                return ((MessageHeader) header) + surchargesText;

            default:
                String taxpayersText = "";
                TaxpayerInfo[] vezaArr = (TaxpayerInfo[]) items;
                if (vezaArr != null) {
                    for (TaxpayerInfo vezaOsobna : vezaArr) {
                        taxpayersText = taxpayersText + " G(" + vezaOsobna.taxId + ", ";
                        taxpayersText = taxpayersText + vezaOsobna.name + ")";
                    }
                }
                return ((MessageHeader) header) + taxpayersText;
        }

    }
}
