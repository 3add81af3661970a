/*
 * Turns a SOAP response into an ordered list of PartnerAddress records and exposes that list back
 * to ksoap2 as an indexed property set. The constructor walks the response's child properties in
 * order and skips any child that is not a SoapObject. It copies each known child element into a
 * new PartnerAddress, accepting either a SoapPrimitive, read through its text, or an already
 * converted String or Number. The list is a raw Vector, so callers cast items back to
 * PartnerAddress.
 */
package partners;

import java.util.Hashtable;
import java.util.Vector;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public final class PartnerList extends Vector implements KvmSerializable {

    /**
     * A null response gives an empty list. Index i of the list is the i-th SoapObject child, not
     * the i-th child overall: the children [record, primitive, record] give two entries.
     */
    public PartnerList(SoapObject response) {
        if (response != null) {
            for (int i = 0, count = response.getPropertyCount(); i < count; i++) {
                // skip bad records
                if ((response.getProperty(i) == null) || !response.getProperty(i).getClass().equals(SoapObject.class)) {
                    // The class test is exact, so a subclass of SoapObject is skipped as well, and
                    // a skipped child adds nothing to the list.
                    continue;
                }

                SoapObject element = (SoapObject) response.getProperty(i);

                // A record is created for each child and added even if none of its properties
                // match, which leaves an entry whose fields are all null.
                PartnerAddress address = new PartnerAddress();

                if (element != null) {
                    Object value;

                    // Each property follows the same pattern: read it only if present, take the
                    // text of a SoapPrimitive, or accept the value if it already has the expected
                    // Java type. A null or other value leaves the field null.
                    if (element.hasProperty("acLocalization")) {

                        value = element.getProperty("acLocalization");

                        //Escenario 1: si la propiedad es un SoapPrimitive
                        if (value != null && value.getClass()
                                .equals(SoapPrimitive.class)) {

                            SoapPrimitive j = (SoapPrimitive) value;

                            address.localization = j.toString();
                        } else if (value != null && value instanceof String) {
                            address.localization = (String) value;
                        }
                    }

                    if (element.hasProperty("anUnit")) {

                        value = element.getProperty("anUnit");

                        //Escenario 1: si la propiedad es un SoapPrimitive
                        if (value != null && value.getClass()
                                .equals(SoapPrimitive.class)) {

                            SoapPrimitive j = (SoapPrimitive) value;

                            // The text is parsed as a decimal integer, so "12" gives 12.
                            // Non-numeric text such as "abc" throws NumberFormatException, which
                            // leaves the constructor, and no list is built.
                            address.unit = Integer.valueOf(j.toString());
                        } else if (value != null && value instanceof Number) {
                            // A Number is narrowed with intValue, so a Long above
                            // Integer.MAX_VALUE wraps instead of failing.
                            address.unit = ((Number) value).intValue();
                        }
                    }

                    // If this stays null, PartnerAddress.toString returns an empty label for the
                    // record.
                    if (element.hasProperty("acFullName")) {

                        value = element.getProperty("acFullName");

                        //Escenario 1: si la propiedad es un SoapPrimitive
                        if (value != null && value.getClass()
                                .equals(SoapPrimitive.class)) {

                            SoapPrimitive j = (SoapPrimitive) value;

                            address.fullName = j.toString();
                        } else if (value != null && value instanceof String) {
                            address.fullName = (String) value;
                        }
                    }

                    if (element.hasProperty("acStreet")) {

                        value = element.getProperty("acStreet");

                        //Escenario 1: si la propiedad es un SoapPrimitive
                        if (value != null && value.getClass()
                                .equals(SoapPrimitive.class)) {

                            SoapPrimitive j = (SoapPrimitive) value;

                            address.street = j.toString();
                        } else if (value != null && value instanceof String) {
                            address.street = (String) value;
                        }
                    }

                    if (element.hasProperty("acHouseNo")) {

                        value = element.getProperty("acHouseNo");

                        //Escenario 1: si la propiedad es un SoapPrimitive
                        if (value != null && value.getClass()
                                .equals(SoapPrimitive.class)) {

                            SoapPrimitive j = (SoapPrimitive) value;

                            address.houseNo = j.toString();
                        } else if (value != null && value instanceof String) {
                            address.houseNo = (String) value;
                        }
                    }

                    if (element.hasProperty("acHouseNoAdd")) {
                        value = element.getProperty("acHouseNoAdd");

                        //Escenario 1: si la propiedad es un SoapPrimitive
                        if (value != null && value.getClass()
                                .equals(SoapPrimitive.class)) {

                            SoapPrimitive j = (SoapPrimitive) value;

                            address.houseNoAdd = j.toString();
                        } else if (value!=null && value instanceof String) {
                            address.houseNoAdd = (String) value;
                        }
                    }

                    // The postcode is kept as text and never parsed as a number, so leading zeros
                    // are preserved.
                    if (element.hasProperty("acPostCode")) {
                        value = element.getProperty("acPostCode");

                        //Escenario 1: si la propiedad es un SoapPrimitive
                        if (value != null && value.getClass()
                                .equals(SoapPrimitive.class)) {

                            SoapPrimitive j = (SoapPrimitive) value;

                            address.postCode = j.toString();
                        } else if (value != null && value instanceof String) {
                            address.postCode = (String) value;
                        }
                    }

                    if (element.hasProperty("acPost")) {
                        value = element.getProperty("acPost");

                        //Escenario 1: si la propiedad es un SoapPrimitive
                        if (value != null && value.getClass().equals(SoapPrimitive.class)) {

                            SoapPrimitive j = (SoapPrimitive) value;

                            address.post = j.toString();
                        } else if (value != null && value instanceof String) {
                            address.post = (String) value;
                        }
                    }

                    if (element.hasProperty("acRegNo")) {
                        value = element.getProperty("acRegNo");

                        //Escenario 1: si la propiedad es un SoapPrimitive
                        if (value != null && value.getClass().equals(SoapPrimitive.class)) {

                            SoapPrimitive j = (SoapPrimitive) value;

                            address.regNo = j.toString();
                        } else if (value != null && value instanceof String) {
                            address.regNo = (String) value;
                        }
                    }

                    if (element.hasProperty("acVatCode")) {
                        value = element.getProperty("acVatCode");

                        //Escenario 1: si la propiedad es un SoapPrimitive
                        if (value != null && value.getClass().equals(SoapPrimitive.class)) {

                            SoapPrimitive j = (SoapPrimitive) value;

                            address.vatCode = j.toString();
                        } else if (value != null && value instanceof String) {
                            address.vatCode = (String) value;
                        }
                    }

                    // The lookup uses the capitalised spelling acVATCodePrefix, the same string
                    // PartnerAddress reports for index 10, unlike acVatCode above.
                    if (element.hasProperty("acVATCodePrefix")) {
                        value = element.getProperty("acVATCodePrefix");

                        //Escenario 1: si la propiedad es un SoapPrimitive
                        if (value != null && value.getClass().equals(SoapPrimitive.class)) {
                            SoapPrimitive j = (SoapPrimitive) value;
                            address.vatCodePrefix = j.toString();
                        } else if (value != null && value instanceof String) {
                            address.vatCodePrefix = (String) value;
                        }
                    }

                    if (element.hasProperty("RowNumber")) {
                        value = element.getProperty("RowNumber");

                        //Escenario 1: si la propiedad es un SoapPrimitive
                        if (value != null && value.getClass().equals(SoapPrimitive.class)) {
                            SoapPrimitive j = (SoapPrimitive) value;
                            // The text is parsed as a long; as with anUnit, non-numeric text
                            // throws NumberFormatException out of the constructor.
                            address.rowNumber = Long.valueOf(j.toString());
                        } else if (value != null && value instanceof Number) {
                            // Integer and other Number values are widened through longValue.
                            address.rowNumber = ((Number) value).longValue();
                        }
                    }
                }

                // Vector.add appends, so the list order follows the response order.
                add(address);
            }
        }
    }

    @Override
    public final Object getProperty(int index) {
        // This delegates to the Vector, so an index outside 0 to size-1 throws
        // ArrayIndexOutOfBoundsException instead of returning null as PartnerAddress does.
        return this.get(index);
    }

    @Override
    public final int getPropertyCount() {
        // The property indices run over exactly the stored records.
        return this.size();
    }

    @Override
    public final void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
        // Every index reports the same name, responsedata, and the PartnerAddress class, so all
        // entries are described as one repeated element type.
        info.name = "responsedata";
        info.type = PartnerAddress.class;
    }

    /**
     * Entries are not replaced through this hook; the content comes from the constructor and from
     * Vector methods.
     */
    @Override
    public final void setProperty(int index, Object value) {
    }
}
