package eu.ralsaren.pantheonra.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Product
 * <p>
 * This class defines a content and data structure of product, its attributes like id, name, code, price and an article ean.
 *
 */
public class _ProductExample implements Parcelable {

    public int id;
    public String code;
    public String name;
    public double price;
    public String ean;

    /**
     * No special contents are described.
     * @return always 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the product fields into the given Parcel.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in the Parcel constructor: id, code, name,
        // price, ean. Changing one side alone shifts every later field.
        out.writeInt(id);
        out.writeString(code);
        out.writeString(name);
        out.writeDouble(price);
        out.writeString(ean);
    }

    /**
     * Parcelable requires this static CREATOR to rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<_ProductExample> CREATOR =
            new Parcelable.Creator<_ProductExample>() {
                public _ProductExample createFromParcel(Parcel in) {
                    return new _ProductExample(in);
                }

                public _ProductExample[] newArray(int size) {
                    return new _ProductExample[size];
                }

            };

    /**
     * Reads the fields in exactly the order writeToParcel writes them.
     */
    public _ProductExample(Parcel in) {
        id = in.readInt();
        code = in.readString();
        name = in.readString();
        price = in.readDouble();
        ean = in.readString();
    }

    public _ProductExample() {
    }

    /**
     * Outputs the product name and price.
     */
    @Override
    public String toString() {
        return name + " :: " + price;
    }
}
