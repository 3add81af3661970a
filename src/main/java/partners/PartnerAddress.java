/*
 * Holds one partner address record and exposes its twelve fields to ksoap2 by index, so a SOAP
 * serializer can read them as named, typed properties. getProperty and getPropertyInfo share the
 * same index order, 0 to 11, and getPropertyCount bounds it, so adding or reordering a field means
 * changing all three together. PartnerList fills the public fields directly from a response, and
 * toString builds a short text label from the name and address parts.
 */
package partners;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public final class PartnerAddress implements KvmSerializable {
    /**
     * Every field is nullable, and PartnerList leaves a field null when the response element for
     * it is absent or of an unexpected type.
     */
    public String localization;
    public Integer unit;
    public String fullName;
    public String street, houseNo, houseNoAdd, postCode, post;
    public String regNo, vatCode, vatCodePrefix;
    public Long rowNumber;

    @Override
    public final Object getProperty(int index) {
        // The index order here must match getPropertyInfo, which gives each index its element name
        // and type; for example, index 6 returns postCode, which is described as acPostCode.
        switch (index) {
            case 0:  return localization;
            case 1:  return unit;
            case 2:  return fullName;
            case 3:  return street;
            case 4:  return houseNo;
            case 5:  return houseNoAdd;
            case 6:  return postCode;
            case 7:  return post;
            case 8:  return regNo;
            case 9:  return vatCode;
            case 10: return vatCodePrefix;
            case 11: return rowNumber;
        }

        // Any index outside 0 to 11 yields null instead of throwing.
        return null;
    }

	@Override
    public final int getPropertyCount() {
        // 12
        return 0x0c;
    }

	@Override
    public final void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
        // The names must match the element names exactly, including the capitals in
        // acVATCodePrefix and RowNumber, because PartnerList looks up the same strings when
        // parsing.
        switch (index) {
            case 0:
				info.type = PropertyInfo.STRING_CLASS;
                info.name = "acLocalization";
                return;

            case 1:
				info.type = PropertyInfo.INTEGER_CLASS;
                info.name = "anUnit";
                return;

            case 2:
				info.type = PropertyInfo.STRING_CLASS;
                info.name = "acFullName";
                return;

            case 3:
				info.type = PropertyInfo.STRING_CLASS;
                info.name = "acStreet";
                return;

            case 4:
				info.type = PropertyInfo.STRING_CLASS;
                info.name = "acHouseNo";
                return;

            case 5:
				info.type = PropertyInfo.STRING_CLASS;
                info.name = "acHouseNoAdd";
                return;

            case 6:
				info.type = PropertyInfo.STRING_CLASS;
                info.name = "acPostCode";
                return;

            case 7:
				info.type = PropertyInfo.STRING_CLASS;
                info.name = "acPost";
                return;

            case 8:
				info.type = PropertyInfo.STRING_CLASS;
                info.name = "acRegNo";
                return;

            case 9:
				info.type = PropertyInfo.STRING_CLASS;
                info.name = "acVatCode";
                return;

            case 10:
				info.type = PropertyInfo.STRING_CLASS;
                info.name = "acVATCodePrefix";
                return;

            case 11:
				info.type = PropertyInfo.LONG_CLASS;
                info.name = "RowNumber";
                return;

            // An unknown index leaves info untouched.
            default:
        }
    }

	/**
	 * No value is stored through this hook; records are populated by assigning the public fields,
	 * as PartnerList does.
	 */
	@Override
    public final void setProperty(int index, Object value) {
    }

	@Override
    public final String toString() {
    	// The label is at most two lines: fullName, then postCode, post and street joined by
    	// spaces. The house number and the registration and VAT fields are left out.
    	String pc = postCode;
    	String st = street;
    	String pn = post;
    	
    	final StringBuilder b = new StringBuilder();
    	
    	// Without fullName the whole label is empty, even if address parts are set.
    	if (fullName == null) {
    		return "";
    	} else {
    		b.append(fullName);
    	}
    	
    	// The line break is added only when at least one address part follows. For example,
    	// fullName Ana, postCode 1000, post City and street Main give "Ana\n1000 City Main".
    	if (pc != null || pn != null || st != null) {
    		b.append("\n");
    	}
    	
    	if (pc != null) {
			b.append(pc);
		}
    	// Post and street always get a leading space, so with no postCode the second line starts
    	// with a space, as in "Ana\n City".
    	if (pn != null) {
			b.append(" ");
			b.append(pn);
		}
    	if (st != null) {
			b.append(" ");
			b.append(st);
		}
		
		return b.toString();
	}
}
